/*
 * State reached once the audio files have loaded but nothing is prepared yet. A prepare request
 * moves the machine to Preparing. A play/pause press instead asks the engine to prepare and play,
 * then reports the press.
 */
package com.dorvira.android.model.karaoke.playback;

import com.dorvira.android.model.karaoke.base.PlaybackStateBase;
import com.dorvira.android.model.karaoke.base.DorviRaPlaybackEngineBase;

import org.jetbrains.annotations.NotNull;

class PlaybackStateFilesLoaded extends PlaybackStateBase {
    PlaybackStateFilesLoaded(DorviRaPlaybackEngine player) {
        super(player);
    }

    @Override
    public boolean enter() {
        return true;
    }

    @Override
    public void preparePlayback() {
        transition(player().statePreparing());
    }

    /**
     * Nothing is playing yet, so an internal pause has nothing to stop.
     */
    @Override
    public void internalPause() {
    }

    @Override
    public void pressPlayPause() {
        // Prepare-and-play is requested first, and only then is the press reported to the engine.
        player().doPrepareAndPlay();
        player().doPlayPressed();
    }


    @NotNull
    @Override
    public final String toString() {
        return "Files loaded";
    }

    @Override
    @NotNull
    public DorviRaPlaybackEngineBase.PlaybackState id() {
        return DorviRaPlaybackEngineBase.PlaybackState.EFilesLoaded;
    }

}
