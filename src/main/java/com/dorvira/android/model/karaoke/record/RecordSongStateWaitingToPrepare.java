/*
 * Holds a playback request made before the files were ready. Further preparePlayback calls are
 * ignored. When filesLoaded arrives, the machine goes straight to the engine's preparing state
 * instead of the idle files-loaded state.
 */
package com.dorvira.android.model.karaoke.record;

import com.dorvira.android.model.karaoke.base.DorviRaPlaybackEngineBase;

import org.jetbrains.annotations.Nullable;

public class RecordSongStateWaitingToPrepare extends RecordSongStateBase {
    public RecordSongStateWaitingToPrepare(DorviRaRecordingEngine recorder) {
        super(recorder);
    }

    @Override
    public boolean enter() {
        return true;
    }

    @Override
    public void preparePlayback() {
    }

    @Override
    public void filesLoaded() {
        // This is where the earlier request is carried out: files ready plus a pending request
        // leads straight to preparation.
        transition(recorder().statePreparing());
    }

    @Nullable
    @Override
    public DorviRaPlaybackEngineBase.PlaybackState id() {
        return DorviRaPlaybackEngineBase.PlaybackState.EWaitingToPrepare;
    }

    @Nullable
    @Override
    DorviRaRecordingEngine.RecordingState recordingId() {
        return null;
    }

    @Override
    public String toString() {
        return "Waiting to Prepare";
    }
}
