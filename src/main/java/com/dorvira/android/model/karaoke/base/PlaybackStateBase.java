/*
 * Base for the engine's playback states. Each state receives commands, queries and player events,
 * and acts by calling the engine's do methods or by moving the machine with transition. By default
 * commands and player events are illegal and end in onFatalIllegalState, and queries return 0 or
 * 00:00. setVolume reaches the engine in every state unless overridden, and each concrete state
 * overrides what it allows.
 */
package com.dorvira.android.model.karaoke.base;

import com.dorvira.android.model.FSM.FSMState;
import com.dorvira.android.model.karaoke.ProgressText;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PlaybackStateBase extends FSMState {

    @NotNull
    protected DorviRaPlaybackEngineBase player() { return (DorviRaPlaybackEngineBase) iStateMachine; }

    protected PlaybackStateBase(DorviRaPlaybackEngineBase player) {
        super(player);
    }

    @Override
    public void leave() {}

    public void pressPlayPause() {onFatalIllegalState();}
    public void internalPause() {onFatalIllegalState();}
    public void preparePlayback() throws IllegalStateException {onFatalIllegalState();}
    public long duration() { return 0; }

    public void setVolume(float volume) {player().doSetVolume(volume);}
    public float volume() {return 0f;}
    public void setPosition(long position) {}
    public long position() {return 0;}

    public void playbackStarted() throws IllegalStateException {onFatalIllegalState();}
    public void playbackPrepared() throws IllegalStateException {onFatalIllegalState();}
    public void playbackStopped(boolean completed) throws IllegalStateException {onFatalIllegalState();}
    public void progress(long progress) {}
    @NotNull
    public String positionText() {return ProgressText.kZeroProgress;}
    @NotNull
    public String durationText() {return ProgressText.kZeroProgress;}

    public void filesLoaded() {}
    public void saveProgress() {}

    protected void transition(@NotNull PlaybackStateBase newState) {player().transition(newState);}

    @Nullable
    public abstract DorviRaPlaybackEngineBase.PlaybackState id();

    public void playbackError(int errorCode, String error) {error(errorCode, error);}

    @Override
    public void error(int errorCode, String error) {
        // Errors, including those reported by the player, move the machine to the engine's error
        // state for that code and message.
        transition((PlaybackStateBase) player().stateError(errorCode, error));
    }
}
