/*
 * Recording is prepared but not started. The only action this state defines is record/stop, which
 * moves to the starting-recording state, whose entry begins recording. It reports neither a
 * playback id nor a recording id.
 */
package com.dorvira.android.model.karaoke.record;

import com.dorvira.android.model.karaoke.base.DorviRaPlaybackEngineBase;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class RecordSongStateRecordPrepared extends RecordSongStateInitialised {
    RecordSongStateRecordPrepared(DorviRaRecordingEngine recorder) {
        super(recorder);
    }

    @Override
    public boolean enter() {
        return true;
    }

    @Override
    final void pressRecordStop() {
        transition(recorder().stateStartingRecording());
    }

    @NotNull
    @Override
    public String toString() {
        return "RecordPrepared";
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


}
