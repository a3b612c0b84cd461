/*
 * State where playback is prepared and ready to start. A play/pause press reports the press and
 * moves the machine to Starting. Repeated prepare requests and prepared notices are ignored, and
 * seeks go to the engine so playback can begin from a chosen position.
 */
package com.dorvira.android.model.karaoke.playback;

import com.dorvira.android.model.karaoke.base.DorviRaPlaybackEngineBase;

import org.jetbrains.annotations.NotNull;

/**
 * Playback has been prepared
 */
class PlaybackStatePrepared extends PlaybackStateInitialised {

    PlaybackStatePrepared(DorviRaPlaybackEngine player) {
        super(player);
    }

    @Override
    public boolean enter() {
        return true;
    }

    @Override
    public final void pressPlayPause() {
        player().doPlayPressed();
        transition(player().stateStarting());
    }

    /**
     * Already prepared, so a further request is dropped.
     */
    @Override
    public final void preparePlayback() {
    }

    @Override
    public final void playbackPrepared() {
    }

    @Override
    public final void setPosition(final long position) {
        player().doSetPlaybackPosition(position);
    }


    @NotNull
    @Override
    public final String toString() {
        return "Prepared";
    }

    @NotNull
    @Override
    public DorviRaPlaybackEngineBase.PlaybackState id() {
        return DorviRaPlaybackEngineBase.PlaybackState.EPlayPrepared;
    }

}
