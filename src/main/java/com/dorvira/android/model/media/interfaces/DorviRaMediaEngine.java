/*
 * Factory contract for previews, players, recorders and video managers. Each create method builds
 * one kind of object from a listener, audio formats and filenames, and may throw
 * InvalidObjectException. Video variants also take a DorviRaVideoManager, which createVideoManager
 * supplies. createPreview and createRecorder are annotated nullable, while every other method is
 * annotated non-null.
 */
package com.dorvira.android.model.media.interfaces;

import android.app.Activity;

import com.dorvira.android.model.media.base.MediaEngine;

import java.io.InvalidObjectException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DorviRaMediaEngine {

    // Errors
    public interface Listener {
        /**
         * Reports engine-level errors as a numeric code paired with a message.
         */
        void onError(int errorCode, String message);
    }

    @Nullable
    DorviRaPreview createPreview(DorviRaPreview.Listener listener, Activity activity) throws InvalidObjectException;

    @NotNull
    DorviRaCameraPreview createCameraPreview(DorviRaPreview.Listener listener, Activity activity) throws InvalidObjectException;

    @NotNull
    DorviRaPlayer createPlayer(DorviRaMediaObject.Listener listener, MediaEngine.AudioFormat playFormat, String playFilename) throws InvalidObjectException;

    @NotNull
    DorviRaSynchronizedPlayers createSynchronizedPlayers(DorviRaMediaObject.Listener listener, MediaEngine.AudioFormat playFormat, String playFilename, MediaEngine.AudioFormat recFormat, String recFilename) throws InvalidObjectException;

    /**
     * A karaoke recorder takes a backing track's format and filename, a recording format and
     * filename, and the preview it records with.
     */
    @NotNull
    DorviRaKaraokeRecorder createKaraokeRecorder(DorviRaMediaObject.Listener listener, MediaEngine.AudioFormat backingFormat, String backingFilename, MediaEngine.AudioFormat recFormat, String recFilename, DorviRaPreview preview) throws InvalidObjectException;

    /**
     * Unlike the other factories this one takes no format, only the filename to record to.
     */
    @Nullable
    DorviRaRecorder createRecorder(DorviRaMediaObject.Listener listener, String recFilename) throws InvalidObjectException;

    @NotNull
    DorviRaVideoManager createVideoManager() throws InvalidObjectException;

    @NotNull
    DorviRaVideoPlayer createVideoPlayer(DorviRaMediaObject.Listener listener, MediaEngine.AudioFormat playFormat, String playFilename, DorviRaVideoManager videoManager) throws InvalidObjectException;


    @NotNull
    DorviRaSynchronizedPlayers createVideoSynchronizedPlayers(DorviRaMediaObject.Listener listener, MediaEngine.AudioFormat playFormat, String playFilename, MediaEngine.AudioFormat recFormat, String recFilename, DorviRaVideoManager videoManager) throws InvalidObjectException;

    /**
     * The video form needs a DorviRaCameraPreview rather than a plain preview, yet it is still
     * returned as the broader DorviRaKaraokeRecorder.
     */
    @NotNull
    DorviRaKaraokeRecorder createVideoKaraokeRecorder(DorviRaMediaObject.Listener listener, MediaEngine.AudioFormat backingFormat, String backingFilename, MediaEngine.AudioFormat recFormat, String recFilename, DorviRaCameraPreview preview) throws InvalidObjectException;

}
