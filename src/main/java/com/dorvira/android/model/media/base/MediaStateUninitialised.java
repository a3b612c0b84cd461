/*
 * Holds the starting state of a media object, before any preparation. Entering it does nothing and
 * succeeds, and prepare moves the machine to the state returned by statePreparing().
 */
package com.dorvira.android.model.media.base;

import org.jetbrains.annotations.NotNull;

class MediaStateUninitialised extends MediaStateBase {

    MediaStateUninitialised(MediaObject mediaObject) {super(mediaObject);}

    @Override
    public boolean enter() {
        return true;
    }

    @Override
    final public void prepare() {
        audioFSM().transition(audioFSM().statePreparing());
    }

    @NotNull
    @Override
    MediaObject.State id() {
        return MediaObject.State.EUninitialised;
    }

    @NotNull
    @Override
    final public String toString() {
        return "Uninitialised";
    }
}
