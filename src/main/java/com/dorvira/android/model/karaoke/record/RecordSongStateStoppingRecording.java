/*
 * Recording is being stopped; enter calls doStopRecording. When the recorder reports it stopped,
 * the engine is notified, the recorder is released and the machine returns to files-loaded, where
 * play and record presses are handled again.
 */
package com.dorvira.android.model.karaoke.record;

import com.dorvira.android.model.karaoke.base.DorviRaPlaybackEngineBase;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class RecordSongStateStoppingRecording extends RecordSongStateInitialised {
    RecordSongStateStoppingRecording(DorviRaRecordingEngine recorder) {
        super(recorder);
    }

    @Override
    public final boolean enter() {
        recorder().doStopRecording();
        return true;
    }

    @Override
    final void recordStopped() {
        // onRecordStopped runs before doReleaseRecorder, so the engine is told the recording ended
        // before the recorder is released.
        recorder().onRecordStopped();
        recorder().doReleaseRecorder();
        transition(recorder().stateFilesLoaded());
    }

    @NotNull
    @Override
    public final String toString() {
        return "StoppingRecording";
    }

    @NotNull
    @Override
    public DorviRaPlaybackEngineBase.PlaybackState id() {
        return DorviRaPlaybackEngineBase.PlaybackState.EStartingPlayback;
    }

    @Nullable
    @Override
    DorviRaRecordingEngine.RecordingState recordingId() {
        return null;
    }
}
