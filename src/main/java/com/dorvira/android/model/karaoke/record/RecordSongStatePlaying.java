/*
 * Active playback state; entering it tells the engine playback started. Play/pause issues a pause
 * and moves to stopping. Record/stop moves to waiting-to-record and then stops playback. Player
 * stop reports are forwarded without leaving this state.
 */
package com.dorvira.android.model.karaoke.record;

import com.dorvira.android.model.karaoke.base.DorviRaPlaybackEngineBase;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class RecordSongStatePlaying extends RecordSongStatePlaybackInitialised {
    RecordSongStatePlaying(DorviRaRecordingEngine recorder) {
        super(recorder);
    }

    @Override
    public final boolean enter() {
        recorder().onPlaybackStarted();
        return true;
    }

    @Override
    final void pressRecordStop() {
        // Waiting-to-record becomes current before doStopPlayback is called.
        transition(recorder().stateWaitingToRecord());
        recorder().doStopPlayback();
    }

    @Override
    public final void playbackStopped(boolean completed) {
        // No transition here; completed is passed on as given.
        recorder().onPlaybackStopped(completed);
    }

    @Override
    public final void pressPlayPause() {
        // Here the pause is issued first and the transition follows, the reverse of the
        // record/stop order above.
        recorder().doPausePressed();
        transition(recorder().stateStopping());
    }

    @NotNull
    @Override
    public final String toString() {
        return "Playing";
    }


    @NotNull
    @Override
    public DorviRaPlaybackEngineBase.PlaybackState id() {
        return DorviRaPlaybackEngineBase.PlaybackState.EPlaying;
    }


    @Nullable
    @Override
    DorviRaRecordingEngine.RecordingState recordingId() {
        return null;
    }
}
