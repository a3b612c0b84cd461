/*
 * Holds a prepare request made before the files were loaded. When filesLoaded arrives it moves
 * straight to Preparing and skips FilesLoaded.
 */
package com.dorvira.android.model.karaoke.mix;

import com.dorvira.android.model.karaoke.base.DorviRaPlaybackEngineBase;

import org.jetbrains.annotations.Nullable;

public class MixRecordingStateWaitingToPrepare extends MixRecordingStateBase {

    public MixRecordingStateWaitingToPrepare(DorviRaMixRecordingEngine mixer) {
        super(mixer);
    }

    @Override
    public boolean enter() {return true;}

    @Override
    final void pressUpload(UploadRecordingService.Listener listener) {
        mixer().doMixAndUpload(listener);
    }

    @Override
    public final void pressMakePublic() {
        mixer().doTogglePublic();
    }

    @Override
    public void preparePlayback() {}

    @Override
    public void filesLoaded() {
        // Goes directly to Preparing, whose enter() prepares the player, so the earlier prepare
        // request is honoured without a new call.
        transition(player().statePreparing());
    }


    @Nullable
    @Override
    public DorviRaPlaybackEngineBase.PlaybackState id() {
        return null;
    }

    @Override
    public String toString() {
        return "Waiting to Prepare";
    }
}
