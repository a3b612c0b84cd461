/*
 * State that prepares the player on entry. If doPreparePlayer fails, enter stores an error string
 * and returns false. The engine's completion notice arrives through playbackPrepared, which hands
 * it to doPlaybackPrepared. A play/pause press during preparation asks for prepare-and-play.
 */
package com.dorvira.android.model.karaoke.playback;

import com.dorvira.android.model.karaoke.base.PlaybackStateBase;
import com.dorvira.android.model.karaoke.base.DorviRaPlaybackEngineBase;

import org.jetbrains.annotations.NotNull;

public class PlaybackStatePreparing extends PlaybackStateBase {
    PlaybackStatePreparing(DorviRaPlaybackEngine player) {
        super(player);
    }

    @Override
    public boolean enter() {
        boolean result = true;

        // A false return, with iErrorString filled in, marks this entry as failed.
        if (!player().doPreparePlayer()) {
            iErrorString = "Could not preparePlayback player";
            result = false;
        }

        return result;
    }

    @Override
    public final void pressPlayPause() {
        player().doPrepareAndPlay();
        player().doPlayPressed();
    }

    /**
     * Preparation is already under way, so a second request does nothing.
     */
    @Override
    public void preparePlayback() {
    }

    @Override
    public void playbackPrepared() {
        player().doPlaybackPrepared();
    }


    @NotNull
    @Override
    public String toString() {
        return "Preparing";
    }

    @NotNull
    @Override
    public DorviRaPlaybackEngineBase.PlaybackState id() {
        return DorviRaPlaybackEngineBase.PlaybackState.EPreparingPlayback;
    }

}
