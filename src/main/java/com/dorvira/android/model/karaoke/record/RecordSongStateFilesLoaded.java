/*
 * Idle state once the track files are available and nothing is prepared. Position is fixed at 0,
 * while the text forms come from the engine. Play/pause and record/stop call the engine's
 * prepare-then-act helpers instead of switching state here. A separate preparePlayback request
 * moves to the engine's preparing state.
 */
package com.dorvira.android.model.karaoke.record;

import com.dorvira.android.model.karaoke.base.DorviRaPlaybackEngineBase;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class RecordSongStateFilesLoaded extends RecordSongStateBase {
    RecordSongStateFilesLoaded(DorviRaRecordingEngine recorder) {
        super(recorder);
    }

    @Override
    public boolean enter() {
        return true;
    }

    @Override
    public void preparePlayback() {
        transition(recorder().statePreparing());
    }

    @Override
    public final String positionText() {
        return recorder().doPositionText();
    }

    @Override
    public final String durationText() {
        return recorder().doDurationText();
    }

    @Override
    public final void pressPlayPause() {
        // doPrepareAndPlay runs before doPlayPressed; the next state is chosen inside those engine
        // methods, not here.
        recorder().doPrepareAndPlay();
        recorder().doPlayPressed();
    }

    @Override
    final void pressRecordStop() {
        recorder().doPrepareAndRecord();
    }

    @Override
    public final long position() {
        return 0;
    }

    @NotNull
    @Override
    public final String toString() {
        return "Files loaded";
    }


    @NotNull
    @Override
    public DorviRaPlaybackEngineBase.PlaybackState id() {
        return DorviRaPlaybackEngineBase.PlaybackState.EUninitialised;
    }


    @Nullable
    @Override
    DorviRaRecordingEngine.RecordingState recordingId() {
        return null;
    }
}
