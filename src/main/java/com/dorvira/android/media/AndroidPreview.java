/*
 * Measures the microphone input level while previewing and reports it to a listener at a steady
 * interval. start opens a throwaway recorder that captures camcorder audio to /dev/null, unless an
 * external recorder was handed in with setRecorder. It also schedules a timer task that calls
 * getMicLevel every 300 ms and passes the result to the listener's onMicLevel. getMicLevel reads
 * the peak amplitude from the active recorder and maps it to a coarse level between 0 and 1. stop
 * halts the test recorder and cancels the timer, and recorder errors clear the recording state and
 * reach the listener as text.
 */
package com.dorvira.android.media;

import android.app.Activity;
import android.media.MediaRecorder;

import com.dorvira.android.model.media.interfaces.DorviRaPreview;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.NotNull;

public class AndroidPreview implements DorviRaPreview, MediaRecorder.OnErrorListener
{
    @NotNull
    private final Listener mListener;
    
    private MediaRecorder mTestRecorder;
    /**
     * Recorder owned by the caller; while set, levels are read from it and start creates no test
     * recorder.
     */
    private MediaRecorder mExternalRecorder = null;
    
    /**
     * True only between a successful start of the test recorder and its stop or error; every call
     * to the test recorder's stop is guarded by it.
     */
    private boolean mIsRecording = false;
    private Timer mMicLevelTimer;
    
    @NotNull
    final Activity mActivity;
    /**
     * Peaks below mLowMicValue count as silence, peaks at or above mHighMicValue as full level,
     * and the range between is split into mMicValueStep-wide buckets.
     */
    private int mLowMicValue;
    private int mHighMicValue;
    private int mMicValueStep;

    private final int kNumMicValueSteps = 8;
    /**
     * Largest peak a 16-bit sample can report.
     */
    private final int kMaxMaxAmplitude = 32767;
    
    public AndroidPreview( Listener listener, Activity activity ) 
    {
        mListener = listener;
        mActivity = activity;
        mLowMicValue = 2000;
        mHighMicValue = kMaxMaxAmplitude;
        // Integer division: (32767 - 2000) / 8 = 3845.
        mMicValueStep = (mHighMicValue - mLowMicValue) / kNumMicValueSteps;
    }

    public synchronized void start()
    {
        // A test recorder is created only when there is no external recorder and no test recorder
        // running yet, so repeated start calls reuse a running one. One that was stopped or failed
        // to start is released and replaced.
        if( mExternalRecorder == null && !mIsRecording )
        {
            if( mTestRecorder != null )
                mTestRecorder.release();
            mTestRecorder = new MediaRecorder();
            mTestRecorder.setOnErrorListener(this);
            mTestRecorder.setAudioSource( MediaRecorder.AudioSource.CAMCORDER );
            mTestRecorder.setOutputFormat( MediaRecorder.OutputFormat.THREE_GPP );
            mTestRecorder.setAudioEncoder( MediaRecorder.AudioEncoder.AMR_NB );
            mTestRecorder.setOutputFile( "/dev/null" );

            try
            {
                mTestRecorder.prepare();
                
                mTestRecorder.start();

                mIsRecording = true;
            }
            catch( IOException e )
            {
                e.printStackTrace();
                mListener.onError( e.getMessage() );
            }
            catch( Exception e )
            {
                e.printStackTrace();
                mListener.onError( e.getMessage() );
            }
        }

        if( mMicLevelTimer == null )
        {
            mMicLevelTimer = new Timer();
            // The first run is 300 ms after scheduling, then every 300 ms on the timer's own
            // thread, which is why getMicLevel is synchronized with start and stop.
            mMicLevelTimer.scheduleAtFixedRate( new MicLevelTimerTask(), 300, 300 );
        }
    }
    
    public synchronized void stop()
    {
        if( mIsRecording )
        {
            mTestRecorder.stop();
            mIsRecording = false;
        }

        // The level is no longer reported; start schedules a new timer.
        if( mMicLevelTimer != null )
        {
            mMicLevelTimer.cancel();
            mMicLevelTimer = null;
        }
    }
    
    /**
     * Hands level reading to an external recorder and stops the test recorder so the two do not
     * capture at once; passing null lets the next start create a test recorder again.
     */
    public synchronized void setRecorder( MediaRecorder recorder )
    {
        mExternalRecorder = recorder;
        if( mIsRecording )
        {
            mTestRecorder.stop();
            mIsRecording = false;
        }
    }
    
    private class MicLevelTimerTask extends TimerTask
    {
        public void run()
        {
            // Runs on the timer thread, so the listener is called off the thread that called
            // start.
            mListener.onMicLevel( getMicLevel() );
        }
    }

    /**
     * With no active recorder or a peak below 2000 the level is 0. For a peak of 10000 the loop
     * walks bucket ends 5845, 9690 and 13535, stops at i = 2 and returns 0.3. Buckets give 0.1 to
     * 0.8, and 1.0 is kept for peaks at or above 32767.
     */
    public synchronized float getMicLevel()
    {
        float ret = 0.0f;
        
        MediaRecorder recorder = null;
        
        if( mExternalRecorder != null )
            recorder = mExternalRecorder;
        else if( mTestRecorder != null && mIsRecording )
            recorder = mTestRecorder;
        
        if( recorder != null )
        {
            int bucketStart = mLowMicValue;

            // MediaRecorder reports the highest amplitude seen since the previous call, so each
            // timer tick gets the peak of the last 300 ms.
            int maxamp = recorder.getMaxAmplitude();
                
            if( maxamp >= mLowMicValue )
            {
                if( maxamp >= mHighMicValue )
                    ret = 1.0f;
                else
                {
                    int i = 0;
                    
                    do
                    {
                        if( maxamp < bucketStart + mMicValueStep )
                        {
                            ret = (float)(i + 1) / 10;
                            break;
                        }

                        bucketStart += mMicValueStep;
                        i ++;
                    }
                    while( i < kNumMicValueSteps );
                }
            }
        }
        
        return ret;
    }

    @Override
    public void onError( MediaRecorder mr, int what, int extra )
    {
        // Dropping the recorder reference and the flag lets the next start build a new test
        // recorder.
        mTestRecorder = null;
        mIsRecording = false;
        
        mListener.onError( what + " " + extra );
    }
}
