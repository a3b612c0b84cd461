/*
 * Holds an error code and message and hands both to the engine's error handling when the state is
 * entered.
 */
package com.dorvira.android.model.karaoke.mix;

import com.dorvira.android.model.karaoke.base.DorviRaPlaybackEngineBase;

import org.jetbrains.annotations.NotNull;

/**
 * Upload and make-public are not overridden here, so in this state they fall through to the base
 * fatal illegal-state handling.
 */
class MixRecordingStateError extends MixRecordingStateBase {

    private final String iError;
    private final int iErrorCode;

    MixRecordingStateError(DorviRaMixRecordingEngine mixer, int code, String error) {
        super(mixer);
        iError = error;
        iErrorCode = code;
    }

    @Override
    public final boolean enter() {
        // Entering always succeeds and passes the code and text given at construction to
        // doOnError.
        mixer().doOnError(iErrorCode, iError);
        return true;
    }

    @Override
    @NotNull
    public final String toString() {
        return "Error";
    }

    @Override
    @NotNull
    public DorviRaPlaybackEngineBase.PlaybackState id() {
        return DorviRaPlaybackEngineBase.PlaybackState.EError;
    }
}
