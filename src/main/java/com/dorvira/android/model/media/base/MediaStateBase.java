/*
 * Default behaviour the media states inherit. Any command a state does not accept calls
 * onFatalIllegalState, release moves to MediaStateReleased, and a stopped callback is silently
 * ignored. Concrete states override only the calls valid for them. error() is final, so every
 * state moves to MediaStateError with the given code and text in the same way.
 */
package com.dorvira.android.model.media.base;

import com.dorvira.android.model.FSM.FSMState;

import org.jetbrains.annotations.NotNull;

abstract class MediaStateBase  extends FSMState
{
	/************************************************************************************************
	 * constructor
	 ***********************************************************************************************/
	
	MediaStateBase(MediaObject mediaObject) { super(mediaObject); }
	
	/************************************************************************************************
	 * protected & private methods
	 ***********************************************************************************************/
	
	@NotNull MediaObject audioFSM(){ return (MediaObject)iStateMachine; }
	
	/************************************************************************************************
	 * FSMState methods
	 ***********************************************************************************************/
	
	@Override public void leave() {}
	
	/************************************************************************************************
	 * package access methods
	 ***********************************************************************************************/

	/**
	 * protected FSM methods
	 */
	void start() throws IllegalStateException { onFatalIllegalState(); }
	void stop() throws IllegalStateException { onFatalIllegalState(); }
	/**
	 * Unlike the other callbacks, a stopped report in a state that keeps this default is dropped
	 * without any error.
	 */
	void stopped(boolean completed) throws IllegalStateException {}
	void started() throws IllegalStateException { onFatalIllegalState(); }
	void prepare() throws IllegalStateException { onFatalIllegalState(); }
	void prepared() throws IllegalStateException  { onFatalIllegalState(); }
	/**
	 * States keeping this default can always be released; Finished and Released override it to do
	 * nothing.
	 */
	synchronized void release() { iStateMachine.transition(new MediaStateReleased(audioFSM())); }

	/**
	 * package access methods used by user to query underlying data model
	 */
	long duration() { onFatalIllegalState(); return 0; }
	/**
	 * The zero is reached only if onFatalIllegalState returns instead of throwing.
	 */
	long position() { onFatalIllegalState(); return 0; }
	float volume() { onFatalIllegalState(); return 0; }

	/************************************************************************************************
	 * protected FSM methods
	 ***********************************************************************************************/
	@Override public final synchronized void error(int errorCode, String error)
	{
		// A new error state is built on each call, so repeated errors each queue their own
		// onError.
		iStateMachine.transition(new MediaStateError(audioFSM(), errorCode, error));
	}

	/************************************************************************************************
	 * abstract methods to get state id
	 ***********************************************************************************************/
	abstract MediaObject.State id();

}
