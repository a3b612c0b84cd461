/*
 * Asks the engine to prepare the player on entry and waits for the playbackPrepared callback,
 * which it hands to the engine. Repeated prepare requests are ignored meanwhile, while upload,
 * make-public and play/pause stay available.
 */
package com.dorvira.android.model.karaoke.mix;

import com.dorvira.android.model.karaoke.base.DorviRaPlaybackEngineBase;

import org.jetbrains.annotations.NotNull;

public class MixRecordingStatePreparing extends MixRecordingStateBase {

    MixRecordingStatePreparing(DorviRaMixRecordingEngine mixer) {
        super(mixer);
    }

    @Override
    public boolean enter() {
        // On failure the reason is stored in the inherited iErrorString and enter() returns false.
        if (!mixer().doPreparePlayer()) {
            iErrorString = "Could not preparePlayback player";
            return false;
        }
        return true;

    }

    @Override
    public final void pressPlayPause() {
        // Play during preparation makes no transition here; as in FilesLoaded, it asks the engine
        // to prepare and play and records the press.
        mixer().doPrepareAndPlay();
        mixer().doPlayPressed();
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
    public void preparePlayback() {}

    @Override
    public void playbackPrepared() {
        // Only forwards to the engine; this state makes no transition here.
        mixer().doPlaybackPrepared();
    }

    @Override
    @NotNull
    public DorviRaPlaybackEngineBase.PlaybackState id() {
        return DorviRaPlaybackEngineBase.PlaybackState.EPreparingPlayback;
    }

    @Override
    @NotNull
    public String toString() {
        return "Preparing";
    }
}
