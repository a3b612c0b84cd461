/*
 * Error state that keeps the error code and text in fields inherited from FSMState and, on entry,
 * queues onError with them to every listener of the media object.
 */
package com.dorvira.android.model.media.base;

import com.dorvira.android.model.FSM.FSMError;

import org.jetbrains.annotations.NotNull;

class MediaStateError extends MediaStateBase implements FSMError
{
	MediaStateError(MediaObject stateMachine, int errorCode, String error) 
	{
		super(stateMachine); 
		iErrorString = error;
		iErrorCode = errorCode;
	}
	@Override public final boolean enter()
    {
        iStateMachine.doOnError(iErrorCode, iErrorString);
        return true;
    }
	@Override @NotNull
	MediaObject.State id() { return MediaObject.State.EError; }
	@Override @NotNull public final String toString() { return "Error"; }
}
