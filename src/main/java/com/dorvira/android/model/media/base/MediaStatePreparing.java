/*
 * Preparing state: entering it runs the subclass's doPrepare and returns false, with iErrorString
 * set, when that fails or a native method cannot be linked; a later prepared() callback moves the
 * object to Prepared.
 */
package com.dorvira.android.model.media.base;

import org.jetbrains.annotations.NotNull;

public class MediaStatePreparing extends MediaStateBase
{
	public MediaStatePreparing(MediaObject mediaObject) { super(mediaObject); }

	@Override public boolean enter()
	{
		boolean result = false;
		try
		{
			if (!audioFSM().doPrepare())
					iErrorString = "Could not preparePlayback media object";
			else
				result = true;
		}
		catch (UnsatisfiedLinkError e)
		{
			iErrorString = "Linker error";
		}
		return result;
	}

    @Override public final void prepare() { }
	@Override final void prepared() { audioFSM().transition(audioFSM().statePrepared()); }
    @Override @NotNull
    final MediaObject.State id() { return MediaObject.State.EPreparing; }
	@Override @NotNull
	public final String toString() { return "Preparing"; }
}
