/*
 * Base for one FSM state, holding its machine and an error code and string that FSM reads after a
 * failed enter() to build its error state. Subclasses supply enter, leave and error handling.
 */
package com.dorvira.android.model.FSM;

import org.jetbrains.annotations.NotNull;

public abstract class FSMState
  {
  protected final FSM iStateMachine;
  protected int iErrorCode;
  protected String iErrorString;

  protected FSMState(FSM stateMachine)
    {
    super();
    iStateMachine = stateMachine;
    }

  /* Report an illegal state error on this state.
   * Raise the IllegalStateException.
   */
  protected void onFatalIllegalState() throws IllegalStateException
    {
    String errorString = "Illegal state : " + toString();
    // Unlike onNonFatalIllegalState, records the error through this state's error() before
    // throwing.
    error(FSM.kErrorIllegalState, errorString);
    throw new IllegalStateException(errorString);
    }

  public void onNonFatalIllegalState() throws IllegalStateException
    {
    String errorString = "Illegal state : " + toString();
    throw new IllegalStateException(errorString);
    }

  @NotNull protected String illegalStateString()
    {
    return "Illegal state : " + toString();
    }
  String errorString()
    {
    return iErrorString;
    }

  int errorCode()
    {
    return iErrorCode;
    }

  @Override public abstract String toString();

  public abstract boolean enter();

  public abstract void leave();

  public abstract void error(int errorCode, String error);
  }
