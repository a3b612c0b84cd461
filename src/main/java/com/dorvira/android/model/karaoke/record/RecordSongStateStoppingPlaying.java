/*
 * Playback is being stopped. enter calls doStopPlayback, and the player's stop report is forwarded
 * to the engine without changing state here. Play/pause is ignored while the stop is pending, and
 * record/stop switches to waiting-to-record.
 */
package com.dorvira.android.model.karaoke.record;

import com.dorvira.android.model.karaoke.base.DorviRaPlaybackEngineBase;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class RecordSongStateStoppingPlaying extends RecordSongStatePlaybackInitialised {
    private boolean mWaitingToPlay = false;

    RecordSongStateStoppingPlaying(DorviRaRecordingEngine recorder) {
        super(recorder);
    }

    @Override
    public boolean enter() {
        recorder().doStopPlayback();
        return true;
    }

    @Override
    public final void pressPlayPause() {
    }

    @Override
    final synchronized void pressRecordStop() {
        // pressRecordStop and playbackStopped are both synchronized on this state object, so a
        // record press and a stop report cannot run in it at the same time.
        transition(recorder().stateWaitingToRecord());
    }

    @Override
    public final synchronized void playbackStopped(boolean completed) {
        // No transition here; completed is passed on as given.
        recorder().onPlaybackStopped(completed);
    }

    @NotNull
    @Override
    public final String toString() {
        return "StoppingPlaying";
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
