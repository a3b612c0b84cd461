/*
 * Supplies Android implementations for the creation hooks of MediaEngine. Each hook passes its
 * arguments straight into a new Android-specific player, recorder, preview or video manager
 * object. There are two exceptions: doCreateRecorder returns null, and createVideoKaraokeRecorder
 * is a public override rather than a hook. Previews come in two kinds: a plain AndroidPreview and
 * the camera-capable AndroidCameraPreview.
 */
package com.dorvira.android.media;

import android.app.Activity;

import com.dorvira.android.model.media.base.MediaEngine;
import com.dorvira.android.model.media.interfaces.DorviRaCameraPreview;
import com.dorvira.android.model.media.interfaces.DorviRaKaraokeRecorder;
import com.dorvira.android.model.media.interfaces.DorviRaMediaObject;
import com.dorvira.android.model.media.interfaces.DorviRaPlayer;
import com.dorvira.android.model.media.interfaces.DorviRaPreview;
import com.dorvira.android.model.media.interfaces.DorviRaRecorder;
import com.dorvira.android.model.media.interfaces.DorviRaSynchronizedPlayers;
import com.dorvira.android.model.media.interfaces.DorviRaVideoManager;
import com.dorvira.android.model.media.interfaces.DorviRaVideoPlayer;

import java.io.InvalidObjectException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AndroidMediaEngine extends MediaEngine {

    public static final String kAndroidAudio = "DorviRa Android Audio";

    @NotNull
    @Override
    protected DorviRaSynchronizedPlayers doCreateVideoSynchronizedPlayers (
            DorviRaMediaObject.Listener listener,
            AudioFormat backingTrackFormat,
            String backingTrackFilename,
            AudioFormat recordedFormat,
            String recordedFilename,
            DorviRaVideoManager videoManager) {
        // Pairs the backing-track audio with the recorded audio and hands both to the given video
        // manager for playback.
        return new AndroidVideoSynchronizedPlayers (listener,
                backingTrackFormat,
                backingTrackFilename,
                recordedFormat,
                recordedFilename,
                videoManager);
    }

    @NotNull
    @Override
    protected DorviRaKaraokeRecorder doCreateKaraokeRecorder (DorviRaMediaObject.Listener listener,
                                                               AudioFormat playFormat,
                                                               String playFilename,
                                                               AudioFormat recordFormat,
                                                               String recordFilename,
                                                               DorviRaPreview preview) {
        // Audio-only karaoke recorder. It takes a plain preview, unlike the video variant at the
        // end, which needs a camera preview.
        return new AndroidAudioKaraokeRecorder (listener,
                playFormat,
                playFilename,
                recordFormat,
                recordFilename,
                preview);
    }

    @NotNull
    @Override
    protected DorviRaPlayer doCreatePlayer (DorviRaMediaObject.Listener listener,
                                             AudioFormat format,
                                             String filename) {
        // Single-file audio player built from the format and file name.
        return new AndroidAudioPlayer (listener,
                format,
                filename);
    }

    @NotNull
    @Override
    protected DorviRaVideoPlayer doCreateVideoPlayer (DorviRaMediaObject.Listener listener,
                                                       AudioFormat format,
                                                       String filename,
                                                       DorviRaVideoManager videoManager)
            throws InvalidObjectException {
        // The constructor may throw InvalidObjectException, which propagates to the caller as
        // declared.
        return new AndroidVideoPlayer (listener,
                format,
                filename,
                videoManager);
    }

    @Nullable
    @Override
    protected DorviRaRecorder doCreateRecorder(DorviRaMediaObject.Listener listener,
                                                String recordFilename) {
        // No standalone recorder is produced here. Callers reaching this hook receive null, as the
        // @Nullable annotation marks.
        return null;
    }

    @NotNull
    @Override
    protected DorviRaSynchronizedPlayers doCreateSynchronizedPlayers (DorviRaMediaObject.Listener listener,
                                                                       AudioFormat playFormat,
                                                                       String playFilename,
                                                                       AudioFormat play2Format,
                                                                       String play2Filename) {
        // Plays two audio files together, each with its own format.
        return new AndroidAudioSynchronizedPlayers(listener,
                 playFormat,
                 playFilename,
                 play2Format,
                 play2Filename);
    }
    @Nullable
    @Override
    protected DorviRaPreview doCreatePreview (DorviRaPreview.Listener listener,
                                               Activity activity) {
        // Preview without camera control. The camera-capable kind comes from doCreateVideoPreview.
        return new AndroidPreview (listener,
                                  activity);
    }

    @NotNull
    @Override
    protected DorviRaCameraPreview doCreateVideoPreview (DorviRaPreview.Listener listener,
                                                          Activity activity) {
        // Returns the camera preview, which handles camera selection, preview sizing and rotation.
        return new AndroidCameraPreview (listener,
                                        activity);
    }

    @NotNull
    @Override
    protected DorviRaVideoManager doCreateVideoManager() {
        // New video manager on each call, with no arguments.
        return new AndroidVideoManager();
    }

    @NotNull
    @Override
    public DorviRaKaraokeRecorder createVideoKaraokeRecorder(final DorviRaMediaObject.Listener listener,
                                                              final AudioFormat playFormat,
                                                              final String playFilename,
                                                              final AudioFormat recordedFormat,
                                                              final String recordFilename,
                                                              final DorviRaCameraPreview preview)
            throws InvalidObjectException {
        // Video karaoke recorder bound to a camera preview. Like the video player, it may throw
        // InvalidObjectException to the caller.
        return new AndroidVideoKaraokeRecorder (listener,
                                                playFormat,
                                                playFilename,
                                                recordedFormat,
                                                recordFilename,
                                                preview);
    }
}
