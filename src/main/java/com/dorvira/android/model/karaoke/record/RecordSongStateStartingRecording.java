/*
 * Recording has been started and the recorder's confirmation is awaited; enter calls
 * doStartRecording. recordStarted then moves to recording, or to stopping-recording if play/pause
 * was pressed meanwhile. Seeking is still accepted and forwarded to doSetPlaybackPosition,
 * although this class is not a playback state. Of these states, it alone returns a non-null
 * recordingId, EStartingRecording.
 */
package com.dorvira.android.model.karaoke.record;

import com.dorvira.android.model.karaoke.base.DorviRaPlaybackEngineBase;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class RecordSongStateStartingRecording extends RecordSongStateInitialised {
    /**
     * Read only in recordStarted, once the recorder confirms the start.
     */
    private boolean iWaitingToStop = false;

    RecordSongStateStartingRecording(DorviRaRecordingEngine recorder) {
        super(recorder);
    }

    @Override
    public final boolean enter() {
        recorder().doStartRecording();
        return true;
    }

    /**
     * The flag makes recordStarted go to stopping-recording instead of recording, which issues the
     * stop on entry.
     */
    @Override
    public final void pressPlayPause() {
        iWaitingToStop = true;
    }

    @Override
    final void recordStarted() {
            if (iWaitingToStop) {
                transition(recorder().stateStoppingRecording());
            } else {
                transition(recorder().stateRecording());
            }
        }

    @Override
    public final void setPosition(long position) {
        // Seeking here bypasses the playback base and calls the engine directly.
        recorder().doSetPlaybackPosition(position);
    }

    @NotNull
    @Override
    public final String toString() {
        return "StartingRecording";
    }

    @Nullable
    @Override
    public DorviRaPlaybackEngineBase.PlaybackState id() {
        return null;
    }

    @NotNull
    @Override
    DorviRaRecordingEngine.RecordingState recordingId() {
        return DorviRaRecordingEngine.RecordingState.EStartingRecording;
    }
}
