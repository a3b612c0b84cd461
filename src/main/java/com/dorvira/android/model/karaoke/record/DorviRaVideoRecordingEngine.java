/*
 * Builds the video variant of the recording engine. createPreview asks the global media engine for
 * a camera preview and stores it in mPreview. videoPreview reads that field back as a camera
 * preview. createRecorder builds a video karaoke recorder from the track's backing-track file, the
 * recording base filename and that same preview, so the preview should be created before the
 * recorder.
 */
package com.dorvira.android.model.karaoke.record;

import android.app.Activity;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.android.model.data.track.Track;
import com.dorvira.android.model.karaoke.base.DorviRaPlaybackEngineBase;
import com.dorvira.android.model.media.base.MediaEngine;
import com.dorvira.android.model.media.interfaces.DorviRaCameraPreview;
import com.dorvira.android.model.media.interfaces.DorviRaKaraokeRecorder;
import com.dorvira.android.model.media.interfaces.DorviRaPreview;

import java.io.InvalidObjectException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DorviRaVideoRecordingEngine extends DorviRaRecordingEngine {

    @NotNull
    public DorviRaCameraPreview videoPreview() {
        // The cast holds because createPreview stores a camera preview in mPreview; if that
        // creation threw, mPreview keeps whatever it held before.
        return (DorviRaCameraPreview) mPreview;
    }

    public DorviRaVideoRecordingEngine(@NotNull Activity activity, @NotNull DorviRaPlaybackEngineBase.Listener listener, @NotNull Track track, boolean keepScreenOn, @Nullable DorviRaPreview.Listener previewLister) {
        super(activity, listener, track, keepScreenOn, previewLister);
    }

    @Override
    protected void createPreview(@Nullable DorviRaPreview.Listener previewLister) {
        try {
            // A null listener is replaced by a new PreviewListener, so the camera preview is
            // always given a listener.
            mPreview = DorviRaEngine.engine().mediaEngine().createCameraPreview(null == previewLister ? new PreviewListener() : previewLister, mActivity);
        } catch (InvalidObjectException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected DorviRaKaraokeRecorder createRecorder() {
        DorviRaKaraokeRecorder recorder = null;
        try {
            // The format comes from getFormat applied to the backing-track filename, and the audio
            // format is left UNKNOWN. On InvalidObjectException the trace is printed and null is
            // returned.
            recorder =  DorviRaEngine.engine().mediaEngine().createVideoKaraokeRecorder(new KaraokeRecorderListener(), getFormat(track().backingTrackFilename()), track().backingTrackFilename(), MediaEngine.AudioFormat.UNKNOWN, mRecordingBaseFilename, videoPreview());
        } catch (InvalidObjectException e) {
            e.printStackTrace();
        }
        return recorder;
    }
}
