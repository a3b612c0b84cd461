/*
 * Active playback state. Entering it tells the engine playback started, volume and position
 * changes go straight to the players, and play/pause pauses the engine and moves to Stopping.
 */
package com.dorvira.android.model.karaoke.mix;

import com.dorvira.android.model.karaoke.base.DorviRaPlaybackEngineBase;

import org.jetbrains.annotations.NotNull;

class MixRecordingStatePlaying extends MixRecordingStateInitialised {

    MixRecordingStatePlaying(DorviRaMixRecordingEngine mixer) {
        super(mixer);
    }

    @Override
    public final boolean enter() {
        mixer().onPlaybackStarted();
        return true;
    }

    @Override
    public final void pressPlayPause() {
        mixer().doPausePressed();
        // The engine is told about the pause first, then Stopping's enter() calls doStopPlayback.
        transition(new MixRecordingStateStopping(mixer()));
    }

    @Override
    final void setRecordingVolume(float value) {
        mixer().doSetRecordingVolume(value);
    }

    @Override
    final void setBackingTrackVolume(float value) {
        mixer().doSetBackingTrackVolume(value);
    }

    @Override
    final float recordingVolume() {
        return mixer().doRecordingVolume();
    }

    @Override
    final float backingTrackVolume() {
        return mixer().doBackingTrackVolume();
    }

    @Override
    public final void setPosition(long pos) {
        mixer().doSetPlaybackPosition(pos);
    }

    @Override
    public final void playbackStopped(boolean success) {
        // A stop reported while playing goes straight to the engine; this state makes no
        // transition itself.
        mixer().onPlaybackStopped(success);
    }

    @Override
    @NotNull
    public final String toString() {
        return "Playing";
    }

    @Override
    @NotNull
    public final DorviRaPlaybackEngineBase.PlaybackState id() {
        return DorviRaPlaybackEngineBase.PlaybackState.EPlaying;
    }

}
