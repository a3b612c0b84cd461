/*
 * The player is prepared but not yet started. Volume and position can already be changed, and
 * play/pause records the press and moves to Starting, whose enter() starts playback.
 */
package com.dorvira.android.model.karaoke.mix;

import com.dorvira.android.model.karaoke.base.DorviRaPlaybackEngineBase;

import org.jetbrains.annotations.NotNull;

class MixRecordingStatePrepared extends MixRecordingStateInitialised {

    MixRecordingStatePrepared(DorviRaMixRecordingEngine mixer) {
        super(mixer);
    }

    @Override
    public boolean enter() {return true;}

    @Override
    public final void pressPlayPause() {
        // doPlayPressed runs before the transition, so the press is recorded before Starting's
        // enter() calls doStartPlayback.
        mixer().doPlayPressed();
        transition(new MixRecordingStateStarting(mixer()));
    }

    @Override
    final void setRecordingVolume(float value) {
        // Unlike Starting and Stopping, this state passes volume changes to the players.
        mixer().doSetRecordingVolume(value);
    }

    @Override
    final float recordingVolume() {
        return mixer().doRecordingVolume();
    }

    @Override
    final void setBackingTrackVolume(float value) {
        mixer().doSetBackingTrackVolume(value);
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
    @NotNull
    public final String toString() {
        return "Prepared";
    }

    @Override
    @NotNull
    public final DorviRaPlaybackEngineBase.PlaybackState id() {
        return DorviRaPlaybackEngineBase.PlaybackState.EPlayPrepared;
    }

}
