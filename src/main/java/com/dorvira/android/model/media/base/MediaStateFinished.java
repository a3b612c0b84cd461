/*
 * Finished state: queries return 0, and release() is ignored, so release cannot move it on to
 * Released or make it run doRelease.
 */
package com.dorvira.android.model.media.base;

import org.jetbrains.annotations.NotNull;

class MediaStateFinished extends MediaStateBase
{
	MediaStateFinished(MediaObject mediaObject) { super(mediaObject); }
	@Override public boolean enter() { return true; }
	@Override final void release() { }
	@Override final long duration() { return 0; }
	@Override final long position() { return 0; }
	@Override final float volume() { return 0; }
	@Override @NotNull
	public final String toString() { return "Finished"; }
	@Override @NotNull
	final MediaObject.State id() { return MediaObject.State.EFinished; }
}
