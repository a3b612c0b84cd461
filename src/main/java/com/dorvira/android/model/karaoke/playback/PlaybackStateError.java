/*
 * Error state of the playback state machine: entering it hands the stored code and message to the
 * engine's doOnError, and id() reports EError.
 */
package com.dorvira.android.model.karaoke.playback;

import com.dorvira.android.model.karaoke.base.PlaybackStateBase;
import com.dorvira.android.model.karaoke.base.DorviRaPlaybackEngineBase;

import org.jetbrains.annotations.NotNull;

class PlaybackStateError extends PlaybackStateBase {
    private final String iError;
    private final int iErrorCode;

    PlaybackStateError(final DorviRaPlaybackEngine player, final int aErrorCode, final String aError) {
        super(player);
        iError = aError;
        iErrorCode = aErrorCode;
    }

    @Override
    public final boolean enter() {
        // Reports on entry and returns true, the value used when entry did not itself fail
        // (compare PlaybackStatePreparing.enter).
        player().doOnError(iErrorCode, iError);
        return true;
    }


    @NotNull
    @Override
    public final String toString() {
        return "Error";
    }

    @Override
    @NotNull
    public DorviRaPlaybackEngineBase.PlaybackState id() {
        return DorviRaPlaybackEngineBase.PlaybackState.EError;
    }

}
