/*
 * Released state: entering it calls doRelease so the engine forgets the object. Afterwards
 * prepare, prepared and release are ignored and queries return 0, while start and stop keep the
 * fatal MediaStateBase default.
 */
package com.dorvira.android.model.media.base;

import org.jetbrains.annotations.NotNull;

class MediaStateReleased extends MediaStateBase
{
	MediaStateReleased(MediaObject mediaObject) { super(mediaObject); }
	
	@Override public final boolean enter() { audioFSM().doRelease(); return true; }
	
	@Override final void prepare() { }
	@Override final void prepared() { }
	@Override final void release() { }
	@Override final long duration() { return 0; }
	@Override final long position() { return 0; }
	@Override final float volume() { return 0; }

	@Override @NotNull
	public final String toString() { return "Released"; }

	@Override @NotNull
	MediaObject.State id() { return MediaObject.State.EReleased; }
}
