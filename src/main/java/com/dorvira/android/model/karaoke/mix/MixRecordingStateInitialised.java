/*
 * Shared parent of the Prepared, Starting, Playing and Stopping states. It routes upload and
 * make-public requests to the engine and forwards duration, position, progress and their text to
 * it. All of these overrides are final, so those four states cannot change them.
 */
package com.dorvira.android.model.karaoke.mix;

import org.jetbrains.annotations.NotNull;

public abstract class MixRecordingStateInitialised extends MixRecordingStateBase {

    MixRecordingStateInitialised(DorviRaMixRecordingEngine mixer) {
        super(mixer);
    }

    @Override
    final void pressUpload(UploadRecordingService.Listener listener) {
        mixer().doMixAndUpload(listener);
    }

    @Override
    public final void pressMakePublic() {
        mixer().doTogglePublic();
    }

    @Override
    public final long duration() {
        return mixer().doPlaybackDuration();
    }

    @Override
    public final long position() {
        return mixer().doPlaybackPosition();
    }

    @Override
    public final void progress(long progress) {
        mixer().doProgress(progress);
    }

    @Override
    @NotNull
    public final String positionText() {
        return mixer().doPositionText();
    }

    @Override
    @NotNull
    public final String durationText() {
        return mixer().doDurationText();
    }

    @Override
    public final void saveProgress() {
        // player() comes from the base state and supplies doSaveProgress, unlike the other methods
        // here, which go through mixer().
        player().doSaveProgress();
    }

}
