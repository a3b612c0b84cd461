package com.dorvira.android.model.FSM;

import com.dorvira.android.model.DorviRaLog;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A Finite State Machine base which forces :
 * 0 - an error state with optional error code and string (including "closed", "destroyed", etc. states)
 * 1 - enter() functions to assign resources to a state
 * 2 - leave() functions to release resources when a state is ended
 * 3 - a transition function which performs the state transition operations (where all resources not transfered from the previous state are released before the new state's enter() code is executed
 * 4 - a overridable error() function (which can be overridden to execute cleanup or other code before the internal error() state change behavior
 */
public abstract class FSM
  {
  protected static final int kErrorUnknown = 0;
  public static final int kErrorIllegalState = 1;

  protected FSMState iState;
  @NotNull protected final Object iStateSyncOject = new Object();

  protected FSM()
    {
    super();
    }

  /**
   * iState must already be set through setInitialState, since the old state's leave() is called
   * unconditionally.
   */
  public void transition(@NotNull FSMState newState)
    {
    synchronized(iStateSyncOject)
      {
      // Moving to the current state does nothing, so leave() and enter() are not rerun.
      if (iState != newState)
        {
        FSMState oldState = iState;

        oldState.leave();
        iState = newState;
        // If enter() fails, the machine falls back to an error state built from the failed
        // state's error code and string.
        if (!newState.enter())
          {
          iState = stateError(newState.errorCode(), newState.errorString());
          iState.enter();
          }

        DorviRaLog.log(50, 4, "DorviRa SDK", "(" + super.toString() + ")" + " : " + oldState.toString() + " -> " + iState.toString());
        }
      }
    }

  protected synchronized void setInitialState(FSMState state)
    {
    iState = state;
    }

  boolean isInErrorState()
    {
    // Error states are told apart only by the FSMError marker.
    return iState instanceof FSMError;
    }

  @Nullable
  public String errorString()
    {
    return isInErrorState() ? iState.errorString() : null;
    }

  protected void error(int errorCode, String error)
    {
    iState.error(errorCode, error);
    }

  public abstract void doOnError(int errorCode, String error);

  public abstract FSMState stateError(int errorCode, String error);

  @Override public abstract String toString();
  }
