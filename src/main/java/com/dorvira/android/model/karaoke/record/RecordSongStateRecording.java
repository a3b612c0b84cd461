/*
 * Active recording state; entering it tells the engine recording started, and progress updates go
 * to the engine's doProgress. A record/stop press requests the stop and moves to the
 * stopping-recording state to wait. If the recorder reports it stopped while this state is still
 * current, the engine is notified, the recorder is released and the machine returns to
 * files-loaded.
 */
package com.dorvira.android.model.karaoke.record;

import com.dorvira.android.model.karaoke.base.DorviRaPlaybackEngineBase;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class RecordSongStateRecording extends RecordSongStateInitialised {
    RecordSongStateRecording(DorviRaRecordingEngine recorder) {
        super(recorder);
    }

    @Override
    public boolean enter() {
        recorder().onRecordStarted();
        return true;
    }

    @Override
    final void recordStopped() {
        // Same order as in the stopping-recording state: notify, release, then return to
        // files-loaded.
        recorder().onRecordStopped();
        recorder().doReleaseRecorder();
        transition(recorder().stateFilesLoaded());
    }

    @Override
    final void pressRecordStop() {
        recorder().doStopRecordingPressed();
        transition(recorder().stateStoppingRecording());
    }

    @Override
    public void progress(long position) {
        recorder().doProgress(position);
    }

    @NotNull
    @Override
    public String toString() {
        return "Recording";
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
