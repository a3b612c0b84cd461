package com.dorvira.android.model.karaoke.playback;

import com.dorvira.android.model.karaoke.base.DorviRaPlaybackEngineBase;

import org.jetbrains.annotations.Nullable;

/**
 * Handles the case where the user hits pause while this state is still waiting for playback to start, in which case
 * it goes straight to the stopping state once playback has started
 */
public class PlaybackStateStarting extends PlaybackStateInitialised {
    /**
     * Set when pause arrives before playback has really started, and read once the start callback
     * comes in.
     */
    private boolean iWaitingToStop = false;

    public PlaybackStateStarting(DorviRaPlaybackEngine player) {
        super(player);

    }

    @Override
    public final boolean enter() {
        player().doStartPlayback();
        return true;
    }

    @Override
    public final void pressPlayPause() {
        player().doPausePressed();
        internalPause();

    }

    @Override
    public void internalPause() {
        // A player that has not started cannot be stopped yet, so the request is only remembered.
        iWaitingToStop = true;
    }

    @Override
    public final void playbackStarted() {
        // A pending pause goes straight to Stopping, so Playing is skipped and its started
        // notification is never sent.
        if (iWaitingToStop) {
            transition(player().stateStopping());
        } else {
            transition(player().statePlaying());
        }

    }

    @Nullable
    @Override
    public DorviRaPlaybackEngineBase.PlaybackState id() {
        return DorviRaPlaybackEngineBase.PlaybackState.EStartingPlayback;
    }

    @Override
    public String toString() {
        return "StartingPlaying";
    }
}
