/*
 * Supplies the defaults shared by every recording state. A recording event that a state does not
 * expect is treated as a fatal illegal state, and a record/stop press is ignored. Both error
 * callbacks move the engine to a new error state. Concrete states override only the events they
 * handle.
 */
package com.dorvira.android.model.karaoke.record;

import com.dorvira.android.model.karaoke.base.PlaybackStateBase;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class RecordSongStateBase extends PlaybackStateBase {
    RecordSongStateBase(DorviRaRecordingEngine recorder) {
        super(recorder);
    }

    @NotNull
    DorviRaRecordingEngine recorder() {
        return (DorviRaRecordingEngine) iStateMachine;
    }

    /**
     * States that wait on the recorder override these three callbacks; in any other state the
     * event means the machine is out of step.
     */
    void recordStarted() throws IllegalStateException {
        onFatalIllegalState();
    }

    void recordPrepared() throws IllegalStateException {
        onFatalIllegalState();
    }

    void recordStopped() throws IllegalStateException {
        onFatalIllegalState();
    }

    void pressRecordStop() {
    }

    /**
     * Recorder failures go to RecordSongStateRecordError and playback failures reported through
     * error go to RecordSongStateError, each carrying the code and message.
     */
    void recordError(int what, String error) {
        transition(new RecordSongStateRecordError(recorder(), what, error));
    }

    @Override
    public void error(int what, String error) {
        transition(new RecordSongStateError(recorder(), what, error));
    }

    void transition(@NotNull RecordSongStateBase state) {
        recorder().transition(state);
    }

    @Nullable
    abstract DorviRaRecordingEngine.RecordingState recordingId();
}
