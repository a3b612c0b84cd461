/*
 * Stops playback on entry and passes the playbackStopped callback, with its success flag, to the
 * engine. Volume calls fall back to the base no-ops in this state.
 */
package com.dorvira.android.model.karaoke.mix;

import com.dorvira.android.model.karaoke.base.DorviRaPlaybackEngineBase;

import org.jetbrains.annotations.NotNull;

class MixRecordingStateStopping extends MixRecordingStateInitialised {

    MixRecordingStateStopping(DorviRaMixRecordingEngine mixer) {
        super(mixer);
    }

    @Override
    public final boolean enter() {
        // enter() returns true regardless of what doStopPlayback does.
        mixer().doStopPlayback();
        return true;
    }

    @Override
    public final void playbackStopped(boolean success) {
        mixer().onPlaybackStopped(success);
    }

    @Override
    @NotNull
    public final String toString() {
        return "Stopping";
    }

    @Override
    @NotNull
    public DorviRaPlaybackEngineBase.PlaybackState id() {
        return DorviRaPlaybackEngineBase.PlaybackState.EStoppingPlayback;
    }

}
