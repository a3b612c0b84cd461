/*
 * Shared base for players, built on MediaObject. It supplies player-specific running and stopping
 * states, so a stop from either state returns to the prepared state rather than ending in a
 * finished one. Position and volume changes reach the subclass hooks doSetPosition and doSetVolume
 * only while the object is initialised. Otherwise the current state is told of a non-fatal illegal
 * state. Subclasses supply the actual seeking and volume handling.
 */
package com.dorvira.android.model.media.base;

import com.dorvira.android.model.media.interfaces.DorviRaMediaObject;
import com.dorvira.android.model.media.interfaces.DorviRaPlayer;

import org.jetbrains.annotations.NotNull;

public abstract class Player extends MediaObject implements DorviRaPlayer {

    protected final MediaEngine.AudioFormat mPlayFormat;
    protected final String mPlayFilename;

    // Error constants
    public static final int kErrorCannotFindFiles       = 10;
    protected static final int kErrorCannotPrepare       = 11;
    protected static final int kErrorMediaPlayerNotReady = 12;
    public  static final int kErrorNotEnoughBandwidth   = 13;
    public  static final int kErrorMediaPlayerFatalPrepare = 14;
    public static final int kErrorInvalidSource = 10;

    // Constructor
    protected Player(DorviRaMediaObject.Listener listener, MediaEngine.AudioFormat playFormat, String playFileName) {
        super(listener);
        mPlayFormat = playFormat;
        mPlayFilename = playFileName;
    }

    /**
     * A new state object is built on every call rather than being reused.
     */
    @Override @NotNull
    MediaStateBase stateRunning() {
        return new PlayStateRunning(this);
    }

    @Override @NotNull
    MediaStateBase stateStopping() {
        return new PlayStateStopping(this);
    }

    // Abstract methods where implementation will depend on type of player (audio/video)
    protected abstract void doSetPosition(long msec);
    protected abstract void doSetVolume(float volume);

    @Override
    public final void setPosition(long msec) {
        if (isInitialised())
            doSetPosition(msec);
        else
            state().onNonFatalIllegalState();
    }

    @Override
    public final void setVolume(float volume) {
        if (isInitialised())
            doSetVolume(volume);
        else
            state().onNonFatalIllegalState();
    }

    @Override
    public final boolean isStreamingPlayer() {
        // Only the STREAMING format counts as streaming; any other format, null included, gives
        // false.
        return mPlayFormat == MediaEngine.AudioFormat.STREAMING;
    }

    @Override
    public boolean isPlaying() {
        // A player counts as playing in both the Starting and the Running state; every other
        // state, Stopping included, gives false.
        return stateEnum() == MediaObject.State.EStarting || stateEnum() == MediaObject.State.ERunning;
    }

    @NotNull
    @Override
    public String toString() {
        return "Player Base : " + state().toString();
    }
}
