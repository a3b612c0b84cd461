/*
 * Adds video output to the audio player. The player counts as ready only once the media player has
 * finished preparing and has reported a non-zero video size, and the two callbacks can arrive in
 * either order. The video listener records each event in shared flags, and whichever arrives
 * second runs the completion in onPrepared. That completion marks the player prepared, resets
 * buffering errors, notifies the base class and asks the video manager to attach the display.
 * Until then video dimensions read as 0 and setDisplay calls are ignored; a zero size while views
 * are registered leads to a short wait and then a retryable or fatal error.
 */
package com.dorvira.android.media;

import android.media.MediaPlayer;
import android.view.SurfaceHolder;

import com.dorvira.android.model.DorviRaLog;
import com.dorvira.android.model.media.base.MediaEngine;
import com.dorvira.android.model.media.interfaces.DorviRaMediaObject;
import com.dorvira.android.model.media.interfaces.DorviRaVideoManager;
import com.dorvira.android.model.media.interfaces.DorviRaVideoPlayer;

import org.jetbrains.annotations.NotNull;

public class AndroidVideoPlayer extends AndroidAudioPlayer implements DorviRaVideoPlayer
{
    private final DorviRaVideoManager mVideoManager;
    
    public AndroidVideoPlayer( DorviRaMediaObject.Listener listener, MediaEngine.AudioFormat format, String filename, DorviRaVideoManager videoManager ) 
    {
        super( listener, format, filename );
        // The cast relies on mMediaPlayerListener being the MediaPlayerVideoListener that
        // createListener returns.
        mMediaPlayer.setOnVideoSizeChangedListener( (MediaPlayerVideoListener)mMediaPlayerListener );
        mVideoManager = videoManager;
    }
    
    @NotNull
    protected MediaPlayerListener createListener()
    {
        // Overridden so the listener the base class uses also receives video size changes.
        return new MediaPlayerVideoListener();
    }
    
    /**
     * mMediaPlayerPrepared is the combined ready state. The other two flags record the separate
     * size-change and prepared callbacks.
     */
    private boolean mMediaPlayerPrepared   = false;
    private boolean mGotVideoSizeChanged   = false;
    private boolean mGotMediaPlayerPrepared   = false;
    
    protected class MediaPlayerVideoListener extends MediaPlayerListener implements MediaPlayer.OnVideoSizeChangedListener
    {
        private final static int kNumPrepareTries = 5;
        
        protected MediaPlayerVideoListener() 
        {
            super();
        }

        /**
         * Kept across calls, so failures add up over the listener's whole life.
         */
        private int mPrepareTries = 0;
        
        // the player only counts as prepared once both onPrepared and onVideoSizeChanged have arrived
        public synchronized void onPrepared( MediaPlayer mediaPlayer )
        {
            if( mMediaPlayer == mediaPlayer )
            {
                // Prepared before the size is known: remember it, and onVideoSizeChanged finishes
                // the work when a real size arrives.
                if( !mGotVideoSizeChanged )
                    mGotMediaPlayerPrepared = true;
                else
                {
                    // A zero size matters only when some view is registered to show the video.
                    if( mVideoManager.hasViews() && ( mMediaPlayer.getVideoWidth() == 0 || mMediaPlayer.getVideoHeight() == 0 ) )
                    {
                        DorviRaLog.log( 1, 1, "DorviRa SDK", "MediaPlayer NOT READY" );
                        try
                        {
                            synchronized( this )
                            {
                                // Waiting releases this listener's monitor, so a size change
                                // reported meanwhile can still update the flags.
                                wait( 500 );
                            }
                        }
                        catch( InterruptedException e )
                        {
                            e.printStackTrace();
                        }
                        if( mMediaPlayer.getVideoWidth() == 0 || mMediaPlayer.getVideoHeight() == 0 )
                        {
                            DorviRaLog.log( 1, 1, "DorviRa SDK", "MediaPlayer STILL NOT READY" );
                            
                            mPrepareTries ++;
                            
                            // Example: the first four failed checks report a retryable not-ready
                            // error, and the fifth reports a fatal one.
                            if( mPrepareTries < kNumPrepareTries )
                                AndroidVideoPlayer.this.error( kErrorMediaPlayerNotReady, "Media player not ready" );
                            else
                            {
                                DorviRaLog.log( 1, 1, "DorviRa SDK", "FATAL PREPARING ABORT ABORT" );
                                AndroidVideoPlayer.this.error( kErrorMediaPlayerFatalPrepare, "Media player fatal" );
                            }
                            
                            return;
                        }
                    }
    
                    mMediaPlayerPrepared = true;
                    mBufferingErrors     = 0;
    
                    // Readiness is announced only after both callbacks, so the base class never
                    // treats a sizeless video as prepared.
                    AndroidVideoPlayer.this.prepared();
                    
                    if( mGotVideoSizeChanged )
                    {
                        mVideoManager.setDisplay();
                    }
                }
            }
        }

        @Override
        public synchronized void onVideoSizeChanged( MediaPlayer mediaPlayer, int width, int height )
        {
            if( mMediaPlayer == mediaPlayer )
            {
                DorviRaLog.log( 1, 4, "DorviRa SDK", "Video size changed:" + width + " " + height );
                
                // A 0x0 report means the size is not known yet; only a real size counts.
                if( width != 0 && height != 0 )
                    mGotVideoSizeChanged = true;
                
                // onVideoSizeChanged can arrive after onPrepared
                if( !mMediaPlayerPrepared && mGotMediaPlayerPrepared )
                    onPrepared( mediaPlayer );
            }
        }
    }
    
    public int getVideoWidth()
    {
        // Reads as 0 until both callbacks have arrived, so the manager's resizing never sees a
        // half-known size.
        return mMediaPlayerPrepared && mGotVideoSizeChanged ? mMediaPlayer.getVideoWidth() : 0;
    }

    public int getVideoHeight()
    {
        return mMediaPlayerPrepared && mGotVideoSizeChanged ? mMediaPlayer.getVideoHeight() : 0;
    }

    @Override
    public void setDisplay( SurfaceHolder view )
    {
        // Ignored until the player is fully ready; the manager reattaches then through setDisplay.
        if( mMediaPlayerPrepared && mGotVideoSizeChanged )
            mMediaPlayer.setDisplay( view );
    }
    
    @NotNull
    public String toString()
    {
        return "Android Video Player";
    }
}
