package com.dorvira.android.model.karaoke;

import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.Nullable;

/**
 * Handler to update and check progress of Audio and Video playback
 *
 */
public abstract class ProgressHandler {

    /**
     * Milliseconds between updates
     */
    public static final int kProgressStep = 100;
    /**
     * Number of estimated ticks between resyncs with getProgress(). With kProgressStep at 100 ms,
     * the real position is read once every 11 ticks, about every 1.1 s.
     */
    private static final int kNextCheckProgress = 10;

    private int mNextCheckProgress = 0;
    private final Object mSyncObject = new Object();

    @Nullable
    private Timer mProgressTimer = null;
    @Nullable
    private ProgressTimerTask mProgressTimerTask = null;

    private long mProgressCounter = 0;

    public void reset() {mProgressCounter = 0;}

    public void checkPosition() {
        // Zeroing the countdown makes the next tick read the real position instead of adding
        // kProgressStep, so a seek shows up at once.
        synchronized (mSyncObject) {mNextCheckProgress = 0;}
    }

    public void cancel() {
        if (mProgressTimer != null) {
            mProgressTimer.cancel();
            mProgressTimer = null;
            mProgressTimerTask = null;
        }
    }

    private class ProgressTimerTask extends TimerTask {
        @Override
        public void run() {

            // check current progress agains actual progress
            synchronized (mSyncObject) {
                // Zero means resync: reload the counter from getProgress() and restart the
                // countdown. Otherwise, count down and advance the estimate by one step.
                if (mNextCheckProgress == 0) {
                    mNextCheckProgress = kNextCheckProgress;
                    mProgressCounter = getProgress();
                } else {
                    --mNextCheckProgress;
                    mProgressCounter += kProgressStep;
                }
            }

            // Runs on the Timer thread and outside the lock, so onProgress must not assume the UI
            // thread.
            onProgress(mProgressCounter);
        }
    }

    /**
     * Start automated progress Timer, call onProgress(position++) every kProgressStep milliseconds.
     */
    public void start() {
        // Both fields are null only before the first start or after cancel(), so repeated start()
        // calls never create a second timer.
        if (mProgressTimer == null && mProgressTimerTask == null) {
            // store position and tick it every 100ms
            mProgressTimer = new Timer();
            mProgressTimerTask = new ProgressTimerTask();
            mProgressTimer.schedule(mProgressTimerTask, 0, kProgressStep);
        }
    }

    /**
     *  Implement to check that progress Timer is still running OK and has not got out of sequence
     * @return  Milliseconds of currently playing audio
     */
    protected abstract long getProgress();

    /**
     * Implement to receive notifications of progress, possibly causing UI update
     * @param progress   Milliseconds of currently playing audio
     */
    protected abstract void onProgress(long progress);

}
