/*
 * Provides the running state for players: after the base running state handles a stop, the machine
 * moves back to the prepared state.
 */
package com.dorvira.android.model.media.base;

class PlayStateRunning extends MediaStateRunning {

    PlayStateRunning(MediaObject mediaObject) {super(mediaObject);}

    @Override
    final void stopped(boolean finished) {
        super.stopped(finished);
        audioFSM().transition(audioFSM().statePrepared());
    }
}
