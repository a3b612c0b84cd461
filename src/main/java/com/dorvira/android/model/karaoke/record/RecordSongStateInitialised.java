/*
 * Common base for the prepared, starting, running and stopping states of both playback and
 * recording. Duration, position and their text forms are read live from the engine each time, and
 * saveProgress is forwarded to the player's doSaveProgress. All five methods are final, so
 * subclasses cannot change how progress is reported.
 */
package com.dorvira.android.model.karaoke.record;

import org.jetbrains.annotations.NotNull;

abstract class RecordSongStateInitialised extends RecordSongStateBase {
    RecordSongStateInitialised(DorviRaRecordingEngine recorder) {
        super(recorder);
    }

    @Override
    public final long duration() {
        return recorder().doDuration();
    }

    @Override
    public final long position() {
        return recorder().doPosition();
    }

    @Override
    @NotNull
    public final String positionText() {
        return recorder().doPositionText();
    }

    @Override
    @NotNull
    public final String durationText() {
        return recorder().doDurationText();
    }

    @Override
    public final void saveProgress() {
        player().doSaveProgress();
    }
}
