/*
 * Running state: entering it queues onStarted, a second start() is only a non-fatal illegal state,
 * stop() moves to the stopping state, and a stopped callback notifies listeners without leaving
 * Running.
 */
package com.dorvira.android.model.media.base;

import org.jetbrains.annotations.NotNull;

class MediaStateRunning extends MediaStateInitialised
{
	public MediaStateRunning(MediaObject mediaObject) { super(mediaObject); }
	@Override public final boolean enter() { audioFSM().doOnStarted(); return true; }
	@Override public final void start() { onNonFatalIllegalState(); }
	@Override public final void stop() { audioFSM().transition(audioFSM().stateStopping()); }
	@Override void stopped(boolean completed) { audioFSM().doOnStopped(completed); }
    @Override
	@NotNull
	public final String toString() { return "Running"; }

	@Override @NotNull
	final MediaObject.State id() { return MediaObject.State.ERunning; }
}
