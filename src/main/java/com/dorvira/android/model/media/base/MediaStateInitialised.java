/*
 * Base for states of a prepared media object, answering duration, position and volume from the
 * object's do* hooks.
 */
package com.dorvira.android.model.media.base;

abstract class MediaStateInitialised extends MediaStateBase
{
	MediaStateInitialised(MediaObject mediaObject) { super(mediaObject); }
	@Override final long duration() { return audioFSM().doDuration(); }
	@Override final long position() { return audioFSM().doPosition(); }
	@Override final float volume() { return audioFSM().doVolume(); }
}
