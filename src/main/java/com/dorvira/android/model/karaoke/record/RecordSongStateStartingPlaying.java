/*
 * Playback has been started and the player's confirmation is awaited; enter calls doStartPlayback.
 * playbackStarted then moves to playing, or to stopping if play/pause was pressed in the meantime.
 * The pause itself is issued at once, but the state change waits for the start. Record/stop moves
 * directly to waiting-to-record.
 */
package com.dorvira.android.model.karaoke.record;

import com.dorvira.android.model.karaoke.base.DorviRaPlaybackEngineBase;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class RecordSongStateStartingPlaying extends RecordSongStatePlaybackInitialised {
    /**
     * Set by play/pause and read only when playbackStarted arrives.
     */
    private boolean iWaitingToStop = false;

    RecordSongStateStartingPlaying(DorviRaRecordingEngine recorder) {
        super(recorder);
    }

    @Override
    public final boolean enter() {
        recorder().doStartPlayback();
        return true;
    }

    @Override
    public final void pressPlayPause() {
        recorder().doPausePressed();
        iWaitingToStop = true;
    }

    @Override
    final void pressRecordStop() {
            transition(recorder().stateWaitingToRecord());
    }

    @Override
    public final void playbackStarted() {
            // Example: start, then press pause before the player confirms; the flag is true, so
            // the machine goes to stopping rather than playing.
            if (iWaitingToStop) {
                transition(recorder().stateStopping());
            } else {
                transition(recorder().statePlaying());
            }
        }


    @NotNull
    @Override
    public final String toString() {
        return "StartingPlaying";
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
