/*
 * Starting state, before the audio files have loaded. A prepare request moves the machine to
 * WaitingToPrepare so the request is kept. The files-loaded notice moves it to FilesLoaded. Which
 * of the two paths is taken depends on which event arrives first.
 */
package com.dorvira.android.model.karaoke.playback;

import com.dorvira.android.model.karaoke.base.PlaybackStateBase;
import com.dorvira.android.model.karaoke.base.DorviRaPlaybackEngineBase;

import org.jetbrains.annotations.Nullable;

public class PlaybackStateUninitialised extends PlaybackStateBase {
    PlaybackStateUninitialised(DorviRaPlaybackEngine player) {
        super(player);
    }

    @Override
    public boolean enter() {
        return true;
    }

    /**
     * Have asked to preparePlayback tracks but files still loading in background
     */
    @Override
    public void preparePlayback() {
        transition(player().stateWaitingToPrepare());
    }

    @Override
    public void filesLoaded() {
        transition(player().stateFilesLoaded());
    }

    @Nullable
    @Override
    public DorviRaPlaybackEngineBase.PlaybackState id() {
        return DorviRaPlaybackEngineBase.PlaybackState.EUninitialised;
    }

    @Override
    public String toString() {
        return "Uninitialised";
    }
}
