/*
 * Prepared state: entering it queues onPrepared at most once per prepare(), repeated prepare or
 * prepared calls are ignored, and start() moves to the state built by stateStarting().
 */
package com.dorvira.android.model.media.base;

import org.jetbrains.annotations.NotNull;

class MediaStatePrepared extends MediaStateInitialised
{
	MediaStatePrepared(MediaObject mediaObject) { super(mediaObject); }
	@Override public boolean enter() { audioFSM().doOnPrepared(); return true; }
	@Override public final void prepare() { }
	@Override final void prepared() { return; }
	@Override final void start() { audioFSM().transition(audioFSM().stateStarting()); }
	@Override @NotNull
	public final String toString() { return "Prepared"; }
	@Override @NotNull
	MediaObject.State id() { return MediaObject.State.EPrepared; }
}
