/*
 * Sets the default behaviour for every mix-recording state. Upload and make-public requests are
 * fatal illegal-state errors unless a subclass overrides them, volume setters do nothing and
 * volume getters return 0.0f. Subclasses reach the engine through mixer() and change state with
 * transition().
 */
package com.dorvira.android.model.karaoke.mix;

import com.dorvira.android.model.karaoke.base.PlaybackStateBase;

import org.jetbrains.annotations.NotNull;

abstract class MixRecordingStateBase extends PlaybackStateBase {


    MixRecordingStateBase(DorviRaMixRecordingEngine mixer) {
        super(mixer);
    }

    void pressUpload(UploadRecordingService.Listener listener) {
        onFatalIllegalState();
    }

    void pressMakePublic() {
        onFatalIllegalState();
    }

    /**
     * Ignored by default, so volume changes reach the players only in the states that override
     * this, Playing and Prepared.
     */
    void setRecordingVolume(float value) {; }
    float recordingVolume() {
        return 0.0f;
    }


    void setBackingTrackVolume(float value) {; }
    float backingTrackVolume() {
        return 0.0f;
    }

    @NotNull
    DorviRaMixRecordingEngine mixer() {
        // The cast holds because every state in this package is constructed with a
        // DorviRaMixRecordingEngine.
        return (DorviRaMixRecordingEngine) iStateMachine;
    }

    void transition(@NotNull MixRecordingStateBase state) {
        mixer().transition(state);
    }

    @Override
    public void error(int code, String data) {
        // Any error reported to a mix state moves the engine into a new Error state that carries
        // the code and message.
        transition(new MixRecordingStateError(mixer(), code, data));
    }
}
