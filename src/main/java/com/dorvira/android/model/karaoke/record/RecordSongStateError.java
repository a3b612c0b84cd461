/*
 * Error state. On entry it passes the stored code and message to the engine's doOnError. After
 * that, play/pause, prepare, volume and player callbacks do nothing while it is current. It
 * reports EError as its playback id and no recording id.
 */
package com.dorvira.android.model.karaoke.record;

import com.dorvira.android.model.karaoke.base.DorviRaPlaybackEngineBase;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class RecordSongStateError extends RecordSongStateBase {
    /**
     * Protected so RecordSongStateRecordError can pass the same code and message to its own
     * handler.
     */
    protected final String iError;
    protected final int iErrorCode;

    RecordSongStateError(DorviRaRecordingEngine recorder, int what, String error) {
        super(recorder);
        iError = error;
        iErrorCode = what;
    }

    @Override
    public boolean enter() {
        recorder().doOnError(iErrorCode, iError);
        return true;
    }

    @Override
    public void pressPlayPause() {
    }

    @Override
    public void preparePlayback() {
    }

    @Override
    public void setVolume(float volume) {
    }

    @Override
    public void playbackStarted() {
    }

    @Override
    public void playbackPrepared() {
    }

    @Override
    public void playbackStopped(boolean completed) {
    }

    @NotNull
    @Override
    public final String toString() {
        return "Error";
    }


    @NotNull
    @Override
    public DorviRaPlaybackEngineBase.PlaybackState id() {
        return DorviRaPlaybackEngineBase.PlaybackState.EError;
    }


    @Nullable
    @Override
    DorviRaRecordingEngine.RecordingState recordingId() {
        return null;
    }
}
