/*
 * Provides the stopping state for players: a completed stop returns the machine to the prepared
 * state, and a start request made while stopping moves it straight to the starting state.
 */
package com.dorvira.android.model.media.base;

class PlayStateStopping extends MediaStateStopping {

    PlayStateStopping(MediaObject mediaObject) {super(mediaObject);}

    @Override
    final void stopped(boolean finished) {
        super.stopped(finished);
        audioFSM().transition(audioFSM().statePrepared());
    }

    @Override
    final void start() {
        audioFSM().transition(audioFSM().stateStarting());
    }

}
