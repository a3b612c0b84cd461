/*
 * Concrete playback engine layer that fixes which state objects the state machine uses. Each
 * stateX factory returns a new state bound to this engine. States such as Uninitialised,
 * FilesLoaded and Preparing call these factories through transition and call back into the
 * engine's do... methods to do the audio work. setListener replays the current state to a newly
 * attached listener, so a reattached UI shows the right buttons and position.
 */
package com.dorvira.android.model.karaoke.playback;

import android.app.Activity;

import com.dorvira.android.model.data.database.DorviRaAudioDBData;
import com.dorvira.android.model.karaoke.base.PlaybackStateBase;
import com.dorvira.android.model.karaoke.base.DorviRaPlaybackEngineBase;

import org.jetbrains.annotations.NotNull;

public abstract class DorviRaPlaybackEngine extends DorviRaPlaybackEngineBase {


    DorviRaPlaybackEngine(final Activity activity, final Listener listener, DorviRaAudioDBData data, boolean keepScreenOn) {
        super(activity, listener, data, keepScreenOn);
    }


    @NotNull
    PlaybackStateBase playingState() {
        // Casts the base class's current state; the factories here all return PlaybackStateBase
        // objects, so the cast holds for states they created.
        return (PlaybackStateBase) iState;
    }

    @Override
    public void setListener(Listener listener) {
        super.setListener(listener);
        // Replays the current state, because the new listener missed the callbacks that led here.
        // In Prepared it is shown as paused at the current position and not playing. In Playing it
        // is shown as playing and started. In Stopping it is shown as paused at the current
        // position, and onPlaybackStopped is left to the real stop notice. Other states send
        // nothing.
        if (mListener != null) {
            if (playingState() instanceof PlaybackStatePrepared) {
                mListener.onPlaybackPrepared();
                mListener.onPausePressed();
                doProgress(doPlaybackPosition());
                mListener.onPlaybackStopped(false);
            }
            if (playingState() instanceof PlaybackStatePlaying) {
                mListener.onPlaybackPrepared();
                mListener.onPlayPressed();
                doProgress(doPlaybackPosition());
                mListener.onPlaybackStarted();
            }
            if (playingState() instanceof PlaybackStateStopping) {
                mListener.onPlaybackPrepared();
                mListener.onPausePressed();
                doProgress(doPlaybackPosition());
            }
        }
    }

    /**
     * Override to create a different playback error state
     */
    @NotNull
    @Override
    public PlaybackStateBase stateError(int aErrorCode, String aErrorString) {
        // The error state keeps the code and the text so that its enter() can report them through
        // doOnError.
        return new PlaybackStateError(this, aErrorCode, aErrorString);
    }

    /**
     * Override to create a different state
     */
    @NotNull
    @Override
    public PlaybackStateBase statePreparing() {
        return new PlaybackStatePreparing(this);
    }

    /**
     * Override to create a different state
     */
    @NotNull
    @Override
    public PlaybackStateBase statePrepared() {
        return new PlaybackStatePrepared(this);
    }

    /**
     * Override to create a different state
     */
    @NotNull
    @Override
    public PlaybackStateBase stateStarting() {
        return new PlaybackStateStarting(this);
    }

    /**
     * Override to create a different state
     */
    @NotNull
    @Override
    public PlaybackStateBase statePlaying() {
        return new PlaybackStatePlaying(this);
    }

    /**
     * Override to create a different state
     */
    @NotNull
    @Override
    public PlaybackStateBase stateStopping() {
        return new PlaybackStateStopping(this);
    }

    /**
     * Override to create a different state
     */
    @NotNull
    @Override
    public PlaybackStateBase stateFilesLoaded() {
        return new PlaybackStateFilesLoaded(this);
    }

    /**
     * Override to create a different state
     */
    @NotNull
    @Override
    protected PlaybackStateBase stateUninitialised() {
        return new PlaybackStateUninitialised(this);
    }

    /**
     * Override to create a different state
     */
    @NotNull
    @Override
    public PlaybackStateBase stateWaitingToPrepare() {
        return new PlaybackStateWaitingToPrepare(this);
    }

}
