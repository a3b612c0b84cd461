/*
 * State entered when playback should stop: entry asks the engine to stop, and the later stop
 * notice is passed on with its completed flag. Position and volume calls still work through
 * PlaybackStateInitialised.
 */
package com.dorvira.android.model.karaoke.playback;

import com.dorvira.android.model.karaoke.base.DorviRaPlaybackEngineBase;

import org.jetbrains.annotations.NotNull;

class PlaybackStateStopping extends PlaybackStateInitialised {
    PlaybackStateStopping(DorviRaPlaybackEngine player) {
        super(player);
    }

    @Override
    public final boolean enter() {
        player().doStopPlayback();
        return true;
    }

    @Override
    public final void playbackStopped(final boolean completed) {
        player().onPlaybackStopped(completed);
    }


    @NotNull
    @Override
    public final String toString() {
        return "Stopping";
    }

    @NotNull
    @Override
    public DorviRaPlaybackEngineBase.PlaybackState id() {
        return DorviRaPlaybackEngineBase.PlaybackState.EStoppingPlayback;
    }


}
