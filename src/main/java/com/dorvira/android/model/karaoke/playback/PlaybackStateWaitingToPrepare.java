package com.dorvira.android.model.karaoke.playback;

import com.dorvira.android.model.karaoke.base.PlaybackStateBase;
import com.dorvira.android.model.karaoke.base.DorviRaPlaybackEngineBase;

import org.jetbrains.annotations.NotNull;

/**
 * This is the state where the files are still being loaded. the player has had a request to preparePlayback
 */
public class PlaybackStateWaitingToPrepare extends PlaybackStateBase {

    /**
     * Unlike the other states, this one takes the base engine type.
     */
    PlaybackStateWaitingToPrepare(DorviRaPlaybackEngineBase player) {
        super(player);
    }

    @Override
    public boolean enter() {
        return true;
    }

    /**
     * Already requested to preparePlayback
     */
    @Override
    public void preparePlayback() {
    }

    /**
     * Waiting for files to load so this is not allowed
     */
    @Override
    public final void pressPlayPause() {
    }


    /**
     * There is no playback yet, so there is nothing to pause.
     */
    @Override
    public void internalPause() {
    }

    @Override
    public void filesLoaded() {
        // The earlier prepare request is carried out now, since Preparing prepares the player on
        // entry.
        transition(player().statePreparing());
    }

    @NotNull
    @Override
    public String toString() {
        return "Waiting to Prepare";
    }

    @Override
    public DorviRaPlaybackEngineBase.PlaybackState id() {
        return DorviRaPlaybackEngineBase.PlaybackState.EWaitingToPrepare;
    }


}
