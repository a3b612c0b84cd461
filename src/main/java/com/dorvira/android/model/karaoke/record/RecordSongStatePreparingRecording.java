/*
 * Entered to set up recording. enter asks the engine to prepare the recorder and registers the
 * record press only if that succeeds; on failure it sets iErrorString and returns false. The
 * recorder's prepared callback goes to doRecordPrepared. It reports neither a playback id nor a
 * recording id.
 */
package com.dorvira.android.model.karaoke.record;

import com.dorvira.android.model.karaoke.base.DorviRaPlaybackEngineBase;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RecordSongStatePreparingRecording extends RecordSongStateBase {
    RecordSongStatePreparingRecording(DorviRaRecordingEngine recorder) {
        super(recorder);
    }

    @Override
    public boolean enter() {
        boolean ok = true;
        if (!recorder().doPrepareRecorder()) {
            ok = false;
            iErrorString = "Could not preparePlayback recorder";
        } else {
            recorder().doRecordPressed();
        }
        return ok;
    }

    @Override
    public void recordPrepared() {
        recorder().doRecordPrepared();
    }

    @Nullable
    @Override
    public DorviRaPlaybackEngineBase.PlaybackState id() {
        return null;
    }

    @Nullable
    @Override
    DorviRaRecordingEngine.RecordingState recordingId() {
        return null;
    }

    @NotNull
    @Override
    public String toString() {
        return "Preparing Recording";

    }

}
