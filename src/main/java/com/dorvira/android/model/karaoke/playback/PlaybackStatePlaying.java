/*
 * State while audio is playing. Entering it tells the engine that playback started. A play/pause
 * press or an internal pause moves the machine to Stopping, and seeks go straight to the engine.
 */
package com.dorvira.android.model.karaoke.playback;

import com.dorvira.android.model.karaoke.base.DorviRaPlaybackEngineBase;

import org.jetbrains.annotations.NotNull;

class PlaybackStatePlaying extends PlaybackStateInitialised {
    PlaybackStatePlaying(DorviRaPlaybackEngine player) {
        super(player);
    }

    @Override
    public final boolean enter() {
        player().onPlaybackStarted();
        return true;
    }

    @Override
    public final void pressPlayPause() {
        // The press is reported first, then internalPause makes the move to Stopping, so user
        // pauses and internal pauses share one path.
        player().doPausePressed();
        internalPause();
    }

    @Override
    public final void internalPause() {
        transition(player().stateStopping());
    }

    @Override
    public final void playbackStopped(final boolean completed) {
        // A stop notice that arrives while playing is forwarded with its completed flag; no
        // transition is made here.
        player().onPlaybackStopped(completed);
    }

    @Override
    public final void setPosition(final long position) {
        player().doSetPlaybackPosition(position);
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


}
