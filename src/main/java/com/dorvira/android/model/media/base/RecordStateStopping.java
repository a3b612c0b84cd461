/*
 * Provides the stopping state for recorders: once the base stopping state has handled the stopped
 * callback, the machine moves to the finished state.
 */
package com.dorvira.android.model.media.base;

class RecordStateStopping extends MediaStateStopping {

    RecordStateStopping(MediaObject mediaObject) {super(mediaObject);}

    @Override
    final void stopped(boolean finished) {
        super.stopped(finished);
        audioFSM().transition(audioFSM().stateFinished());
    }
}
