/*
 * State before the files are loaded. It moves to FilesLoaded when loading finishes, or to
 * WaitingToPrepare if a prepare request comes first. Upload and make-public are already accepted
 * here.
 */
package com.dorvira.android.model.karaoke.mix;

import com.dorvira.android.model.karaoke.base.DorviRaPlaybackEngineBase;

import org.jetbrains.annotations.Nullable;

public class MixRecordingStateUninitialised extends MixRecordingStateBase {

    public MixRecordingStateUninitialised(DorviRaMixRecordingEngine mixer) {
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
    public void preparePlayback() {
        // A prepare request made before the files exist is held by WaitingToPrepare, which starts
        // preparation once filesLoaded arrives.
        transition(mixer().stateWaitingToPrepare());
    }

    @Override
    public void filesLoaded() {
        transition(mixer().stateFilesLoaded());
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
