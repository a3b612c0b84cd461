/*
 * Entered when playback must be prepared. enter asks the engine to prepare the player; on failure
 * it sets iErrorString and returns false. The prepared callback is handed to doPlaybackPrepared.
 * Repeated preparePlayback requests are ignored, and play/pause uses the same prepare-and-play
 * helpers as the files-loaded state.
 */
package com.dorvira.android.model.karaoke.record;

import com.dorvira.android.model.karaoke.base.DorviRaPlaybackEngineBase;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RecordSongStatePreparingPlaying extends RecordSongStateBase {
    RecordSongStatePreparingPlaying(DorviRaRecordingEngine recorder) {
        super(recorder);
    }

    @Override
    public boolean enter() {
        boolean ok = true;
        // Returning false with iErrorString set is how the failure is reported to whoever entered
        // this state.
        if (!recorder().doPreparePlayer()) {
            ok = false;
            iErrorString = "Could not preparePlayback player";
        }
        return ok;
    }

    @Override
    public final void pressPlayPause() {
        recorder().doPrepareAndPlay();
        recorder().doPlayPressed();
    }

    @Override
    public final void preparePlayback() {
    }

    @Override
    public void playbackPrepared() {
        recorder().doPlaybackPrepared();
    }

    @NotNull
    @Override
    public DorviRaPlaybackEngineBase.PlaybackState id() {
        return DorviRaPlaybackEngineBase.PlaybackState.EPreparingPlayback;
    }

    @Nullable
    @Override
    DorviRaRecordingEngine.RecordingState recordingId() {
        return null;
    }

    @NotNull
    @Override
    public String toString() {
        return "Preparing Playing";
    }
}
