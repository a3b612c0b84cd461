/*
 * Handles the state of a media object while it is being stopped. Entering the state calls the
 * machine's doStop and always reports success. The later stopped callback is passed on to
 * doOnStopped. A second stop request made during stopping is reported as a non-fatal illegal
 * state.
 */
package com.dorvira.android.model.media.base;

import org.jetbrains.annotations.NotNull;

class MediaStateStopping extends MediaStateInitialised {

    public MediaStateStopping(MediaObject mediaObject) {super(mediaObject);}

    @Override
    public final boolean enter() {
        audioFSM().doStop();
        return true;
    }

    @Override
    void stopped(boolean finished) {
        audioFSM().doOnStopped(finished);
    }

    @Override
    final public void stop() {
        onNonFatalIllegalState();
    }

    @NotNull
    @Override
    MediaObject.State id() {
        return MediaObject.State.EStopping;
    }

    @NotNull
    @Override
    public final String toString() {
        return "Stopping";
    }

}
