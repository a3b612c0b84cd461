/*
 * Starts playback on entry, then waits for the playbackStarted callback to choose between Playing
 * and Stopping.
 */
package com.dorvira.android.model.karaoke.mix;

import com.dorvira.android.model.karaoke.base.DorviRaPlaybackEngineBase;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MixRecordingStateStarting extends MixRecordingStateInitialised {


    /**
     * Set when play/pause arrives before playback has actually started; a new instance is made for
     * each start, so it begins false.
     */
    private boolean iWaitingToStop = false;

    public MixRecordingStateStarting(DorviRaMixRecordingEngine mixer) {
        super(mixer);
    }

    @Override
    public boolean enter() {
        mixer().doStartPlayback();
        return true;
    }

    @Override
    public final void pressPlayPause() {
        // The pause reaches the engine at once, but the transition waits for playbackStarted, so a
        // press during startup is only remembered here.
        mixer().doPausePressed();
        iWaitingToStop = true;
    }

    @Override
    public final void playbackStarted() {
        // Example: play followed by pause before the start callback leaves iWaitingToStop true, so
        // the callback goes to Stopping, whose enter() stops the player.
        if (iWaitingToStop) { // The play pause button was pressed between starting the playback and this call, we want to stop
            transition(mixer().stateStopping());
        } else {
            transition(mixer().statePlaying());
        }
    }

    @Override
    @NotNull
    public final String toString() {
        return "StartingPlaying";
    }

    @Override
    @Nullable
    public DorviRaPlaybackEngineBase.PlaybackState id() {
        return DorviRaPlaybackEngineBase.PlaybackState.EStartingPlayback;
    }

}
