/*
 * Adds playback-only controls to the initialised base. Volume reads and writes and progress
 * updates go to the player, while seeking goes through the engine's doSetPlaybackPosition. Of
 * these methods, only progress can be overridden.
 */
package com.dorvira.android.model.karaoke.record;

public abstract class RecordSongStatePlaybackInitialised extends RecordSongStateInitialised {

    RecordSongStatePlaybackInitialised(DorviRaRecordingEngine recorder) {
        super(recorder);
    }


    @Override
    public final void setVolume(float pcVolume) {
        player().doSetVolume(pcVolume);
    }

    @Override
    public final float volume() {
        return player().doVolume();
    }

    @Override
    public void progress(long position) {
        player().doProgress(position);
    }

    @Override
    public final void setPosition(long position) {
        recorder().doSetPlaybackPosition(position);
    }
}
