/*
 * Shared base for the states where the player is set up: Prepared, Starting, Playing and Stopping.
 * Its final methods forward position, duration, volume, progress and save-progress straight to the
 * engine's do... methods. Subclasses therefore only decide what play/pause, pauses and transitions
 * do.
 */
package com.dorvira.android.model.karaoke.playback;

import com.dorvira.android.model.karaoke.base.PlaybackStateBase;

import org.jetbrains.annotations.NotNull;

public abstract class PlaybackStateInitialised extends PlaybackStateBase {

    PlaybackStateInitialised(DorviRaPlaybackEngine player) {
        super(player);
    }

    @Override
    public boolean enter() {
        return true;
    }

    /**
     * By default an internal pause is ignored; Playing and Starting override this.
     */
    @Override
    public void internalPause() {
    }

    @Override
    @NotNull
    public final String positionText() {
        return player().doPositionText();
    }

    @Override
    @NotNull
    public final String durationText() {
        return player().doDurationText();
    }

    @Override
    public final long position() {
        return player().doPlaybackPosition();
    }

    @Override
    public final void setVolume(final float volume) {
        player().doSetVolume(volume);
    }

    @Override
    public final float volume() {
        return player().doVolume();
    }

    @Override
    public final long duration() {
        return player().doPlaybackDuration();
    }

    @Override
    public final void progress(final long progress) {
        player().doProgress(progress);
    }

    @Override
    public final void saveProgress() {
        player().doSaveProgress();
    }
}
