/*
 * State after the media files have been fetched but before a player is prepared. It reports
 * position and duration text, accepts upload and make-public requests, and starts preparation when
 * asked.
 */
package com.dorvira.android.model.karaoke.mix;

import com.dorvira.android.model.karaoke.base.DorviRaPlaybackEngineBase;

import org.jetbrains.annotations.NotNull;

class MixRecordingStateFilesLoaded extends MixRecordingStateBase {

    MixRecordingStateFilesLoaded(DorviRaMixRecordingEngine mixer) {
        super(mixer);
    }

    @Override
    public boolean enter() {return true;}

    @Override
    public void preparePlayback() {
        // Moves to a new Preparing state, whose enter() asks the engine to prepare the player.
        transition(new MixRecordingStatePreparing(mixer()));
    }

    @Override
    public void pressPlayPause() {
        // Play from this state asks the engine to prepare and play in one step and then records
        // the press; no transition happens here.
        mixer().doPrepareAndPlay();
        mixer().doPlayPressed();
    }

    @Override
    void pressUpload(UploadRecordingService.Listener listener) {
        mixer().doMixAndUpload(listener);
    }

    @Override
    public void pressMakePublic() {
        mixer().doTogglePublic();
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
    @NotNull
    public final String toString() {
        // Shown as Idle even though its id is EFilesLoaded.
        return "Idle";
    }

    @Override
    @NotNull
    public DorviRaPlaybackEngineBase.PlaybackState id() {
        return DorviRaPlaybackEngineBase.PlaybackState.EFilesLoaded;
    }
}
