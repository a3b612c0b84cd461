/*
 * Playback is prepared and idle here. Play/pause registers the press and moves to the starting
 * state. Record/stop releases the player before asking the engine to prepare and record. Further
 * preparePlayback requests are ignored.
 */
package com.dorvira.android.model.karaoke.record;

import com.dorvira.android.model.karaoke.base.DorviRaPlaybackEngineBase;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class RecordSongStatePlayPrepared extends RecordSongStatePlaybackInitialised {

    RecordSongStatePlayPrepared(DorviRaRecordingEngine recorder) {
        super(recorder);
    }

    @Override
    public boolean enter() {
        return true;
    }

    @Override
    public final void preparePlayback() {
    }

    @Override
    public final void pressPlayPause() {
        // The press is registered before the transition, so it is in place before
        // StartingPlaying's enter calls doStartPlayback.
        recorder().doPlayPressed();
        transition(recorder().stateStarting());
        }

    @Override
    final void pressRecordStop() {
            recorder().doReleasePlayer();
            recorder().doPrepareAndRecord();
        }

    @NotNull
    @Override
    public final String toString() {
        return "PlayPrepared";
    }


    @NotNull
    @Override
    public DorviRaPlaybackEngineBase.PlaybackState id() {
        return DorviRaPlaybackEngineBase.PlaybackState.EPlayPrepared;
    }


    @Nullable
    @Override
    DorviRaRecordingEngine.RecordingState recordingId() {
        return null;
    }
}
