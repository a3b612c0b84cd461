/*
 * Starting state before any files are ready. A preparePlayback request moves to
 * waiting-to-prepare, and a files-loaded notice moves to the files-loaded state.
 */
package com.dorvira.android.model.karaoke.record;

import com.dorvira.android.model.karaoke.base.DorviRaPlaybackEngineBase;

import org.jetbrains.annotations.Nullable;

public class RecordSongStateUninitialised extends RecordSongStateBase {
    RecordSongStateUninitialised(DorviRaRecordingEngine recorder) {
        super(recorder);
    }

    @Override
    public boolean enter() {
        return true;
    }

    @Override
    public void preparePlayback() {
        // Both target states here are obtained through player(), whereas the other states use
        // recorder().
        transition(player().stateWaitingToPrepare());
    }

    @Override
    public void filesLoaded() {
        transition(player().stateFilesLoaded());
    }

    @Nullable
    @Override
    DorviRaRecordingEngine.RecordingState recordingId() {
        return null;
    }

    @Nullable
    @Override
    public DorviRaPlaybackEngineBase.PlaybackState id() {
        return DorviRaPlaybackEngineBase.PlaybackState.EUninitialised;
    }

    @Override
    public String toString() {
        return "Uninitialised";
    }
}
