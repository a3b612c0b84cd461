/*
 * Base state machine for media objects. Public calls are forwarded to the current MediaStateBase,
 * which decides whether to act, transition or reject the call. start(), stop() and every listener
 * notification are queued on one static single-thread executor shared by all media objects, so
 * they run in submission order off the caller's thread, while prepare(), release() and the queries
 * run at once. Subclasses supply the do* hooks and report platform events back through started(),
 * stopped() and prepared(), which again pass through the current state.
 */
package com.dorvira.android.model.media.base;

import com.dorvira.android.model.FSM.FSM;
import com.dorvira.android.model.FSM.FSMState;
import com.dorvira.android.model.DorviRaLog;
import com.dorvira.android.model.media.interfaces.DorviRaMediaObject;

import java.io.InvalidObjectException;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.jetbrains.annotations.NotNull;

abstract class MediaObject extends FSM implements DorviRaMediaObject
{

    /*******************************************************************************************************
     *  Enum State
     ******************************************************************************************************/
    public enum State
    {
        /**
         * Each state's id() returns one of these; stateEnum() reads it from the current state.
         */
        EUninitialised,
        EPreparing,
        EPrepared,
        EStarting,
        ERunning,
        EStopping,
        EFinished,
        EReleased,
        EError;
    }

    /*******************************************************************************************************
     *	Attributes
     *******************************************************************************************************/
    // One thread runs the queued calls and notifications in the order they were made.
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(new AudioEngineThreadFactory());
    /**
     * Notifications iterate this list on the executor thread, so they reach the listeners present
     * when the queued task runs, not those present when it was queued.
     */
    @NotNull private final Vector<Listener> iListeners = new Vector<>();

    /**
     * Makes doOnPrepared notify only once per prepare(); prepare() resets it to false.
     */
    protected boolean mPrepared = false;

    /*******************************************************************************************************
     * Constructor
     *******************************************************************************************************/
    MediaObject(DorviRaMediaObject.Listener listener)
    {
        // The machine begins in the uninitialised state, and the given listener becomes the first
        // entry in iListeners.
        setInitialState(stateUninitialised());
        addListener(listener);

    }

    /*************************************************************************
     *  public methods (lock & get / set most recent state information)
     *************************************************************************/
    State stateEnum() { return state().id(); }
    /**
     * Because the executor is static, tasks from every media object share one queue, so a slow
     * listener delays other objects' calls and notifications too.
     */
    private static void execute(Runnable run) { executor.execute(run);}
    /**************************************************************************
     *  protected abstract methods
     *************************************************************************/
    abstract protected boolean doPrepare();
    /**
     * doPrepare is run by MediaStatePreparing.enter, and the three query hooks by
     * MediaStateInitialised subclasses such as Prepared and Running.
     */
    protected abstract void doStart();
    protected abstract void doStop();
    protected abstract long doDuration();
    protected abstract long doPosition();
    protected abstract float doVolume();

    /*************************************************************************
     *  protected fsm methods (lock & get / set most recent state information)
     *************************************************************************/

    final MediaStateBase state() { synchronized (iStateSyncOject) { return (MediaStateBase)iState; } }

    /**
     * Error-state factory; entering the returned MediaStateError queues onError to every listener.
     */
    @Override public FSMState stateError(int errorCode, String error){ return new MediaStateError(this, errorCode, error); }
    final MediaStateBase stateUninitialised() { return new MediaStateUninitialised(this); }
    final MediaStateBase statePrepared() { return new MediaStatePrepared(this); }
    final MediaStateBase statePreparing() { return new MediaStatePreparing(this); }
    /**
     * The running, stopping and starting factories are not final, so a subclass can substitute its
     * own state classes; Prepared.start and Running.stop reach them through these factories.
     */
    MediaStateBase stateRunning() { return new MediaStateRunning(this); }
    MediaStateBase stateStopping() { return new MediaStateStopping(this); }
    public final MediaStateBase stateFinished() { return new MediaStateFinished(this); }
    public final MediaStateBase stateReleased() { return new MediaStateReleased(this); }
    public MediaStateBase stateStarting() { return new MediaStateStarting(this); }

    // note: stopping and finished also considered initialised
    final boolean isInitialised()
    {
        // Preparing, starting, uninitialised, released and error states all count as not
        // initialised here.
        return (state() instanceof MediaStatePrepared || state() instanceof MediaStateRunning
                || state() instanceof MediaStateStopping || state() instanceof MediaStateFinished);
    }
    /*
     * protected fsm methods to manage listeners are performed in base class
     */
    final void addListener(DorviRaMediaObject.Listener listener){ iListeners.add(listener); }
    final void removeListener(DorviRaMediaObject.Listener listener){ iListeners.remove(listener); }

	/*
	 * DorviRaAudioObject media object methods
	 */
    @Override public final synchronized void prepare() { mPrepared = false; state().prepare(); }
    /**
     * start and stop return at once; the state call runs later on the executor, after any tasks
     * queued earlier, and acts on whatever state is current at that time.
     */
    @Override public final synchronized void start() {  execute(new Runnable() {@Override public void run() { state().start(); }}); }
    @Override public final synchronized void stop() { execute(new Runnable() {@Override public void run() { state().stop(); }}); }
    /**
     * prepare and release act on the caller's thread; prepare also clears mPrepared, so the next
     * entry into Prepared notifies listeners again.
     */
    @Override public final synchronized void release() { state().release(); }
    /**
     * Prepared and running objects answer from the do* hooks, finished and released objects return
     * 0, and states left at the MediaStateBase default call onFatalIllegalState.
     */
    @Override public final long position() { return state().position(); }
    @Override public final long duration() { return state().duration(); }
    @Override public final float volume() { return state().volume(); }
    /*
     * Other public methods
     */
    @Override public boolean isPrepared() { return (stateEnum() ==  State.EPrepared || stateEnum() == State.EStarting || stateEnum() == State.ERunning); }
	/**
	 * DorviRaMediaObject.Listener interface callbacks
	 */
    protected final synchronized void stopped(boolean completed) { state().stopped(completed); }
    /**
     * Callbacks for subclasses, routed through the current state, which either transitions
     * (prepared while preparing) or notifies listeners (stopped while running).
     */
    protected final synchronized void started() { state().started(); }
    protected synchronized void prepared() { state().prepared(); }

    /**
     * Runs when the released state is entered and tells the registered engine to drop this object
     * from its slot; if no engine is registered, the exception is only printed.
     */
    protected void doRelease()
    {
        try
        {
            MediaEngine.engine().onAudioObjectReleased(this);
        }
        catch (InvalidObjectException e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Listeners are called later on the media thread, after the calls queued before them.
     */
    public void doOnStopped(final boolean completed)
    {
        // completed is declared final so the queued task can capture it; listeners hear onStopped
        // only after every task queued before this call has run.
        execute(new Runnable() {
            @Override
            public void run() {
                DorviRaLog.log(1, 8, "DorviRa SDK", "There are " + iListeners.size() + " listeners COMPLETION");
                for (Listener listener : iListeners) {
                    listener.onStopped(completed);
                }
            }
        });
    }

    /**
     * Queued like the other notifications, so onStarted arrives after any start or stop tasks
     * queued earlier.
     */
    public void doOnStarted()
    {
        execute(new Runnable() {
            @Override
            public void run() {
                DorviRaLog.log(1, 8, "DorviRa SDK", "There are " + iListeners.size() + " listeners START");
                for (Listener listener : iListeners) {
                    listener.onStarted();
                }
            }
        });
    }

    /**
     * MediaStateError.enter calls this with its stored code and text.
     */
    @Override
    public void doOnError(final int errorCode, final String error)
    {
        execute(new Runnable() {
            @Override
            public void run() {
                DorviRaLog.log(1, 8, "DorviRa SDK", "There are " + iListeners.size() + " listeners ERROR");
                for (Listener listener : iListeners) {
                    listener.onError(errorCode, error);
                }
            }
        });
    }

    public void doOnPrepared()
    {
        // Example: prepare() clears the flag, so entering Prepared queues one onPrepared and sets
        // it; entering Prepared again before the next prepare() queues nothing.
        if (!mPrepared)
        {
            execute( new Runnable()
            {
                @Override
                public void run() {
                    DorviRaLog.log(1, 8, "DorviRa SDK", "There are " + iListeners.size() + " listeners PREPARED");
                    for (Listener listener : iListeners) {
                        listener.onPrepared();
                    }
                }
            });
            // Set on the calling thread right after queueing, before the listeners have actually
            // run.
            mPrepared = true;
        }
    }

    /**
     * The executor is single-threaded, so this normally builds one thread, plus a replacement
     * whenever a task's exception ends the current one.
     */
    private static class AudioEngineThreadFactory implements ThreadFactory
    {
        @Override
        @NotNull
        public Thread newThread(@NotNull Runnable r)
        {
            // give every worker thread the same name
            return new Thread(r, "audio library");
        }
    }
}
