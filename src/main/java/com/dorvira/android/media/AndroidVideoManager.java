/*
 * Decides which of several registered surface views shows a video player's output, and attaches
 * the player only once both sides are ready. addView registers a view and subscribes to its
 * surface lifecycle, and setCurrentView makes one registered view visible while hiding the
 * previous one. setDisplay is the single attach point and is reached from setPlayer, setView, the
 * surface callbacks and the video player itself. It binds the player to the current surface only
 * when the player is prepared and the surface created, then may resize the view, notify the
 * listener and show media controls. mDisplaySet marks a done attach so it happens once, and it is
 * cleared when the player or surface changes; view bookkeeping is guarded by mSurfaceSyncObject.
 */
package com.dorvira.android.media;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import com.dorvira.android.model.DorviRaLog;
import com.dorvira.android.model.media.interfaces.DorviRaVideoManager;
import com.dorvira.android.model.media.interfaces.DorviRaVideoPlayer;
import com.dorvira.android.model.view.ManagedSurfaceView;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class AndroidVideoManager implements DorviRaVideoManager 
{
    private class StickyMediaController extends MediaController
    {
        public StickyMediaController( Context context, AttributeSet attrs )
        {
            super( context, attrs );
        }

        public StickyMediaController( Context context )
        {
            super( context );
        }
        
        /**
         * In sticky mode a hide request shows the controller again instead.
         */
        public void hide()
        {
            if( mNeverHideControls )
                show();
        }
    }
    
    /**
     * Built only when a current surface, a listener and the listener's controller all exist; it is
     * bound to the surface's context.
     */
    private MediaController mMediaController;
    private boolean mShowControls = false;
    private boolean mNeverHideControls = false;

    @Nullable
    private DorviRaVideoPlayer mPlayer;
    @Nullable
    private Listener mListener;
    @NotNull
    private final Object mSurfaceSyncObject = new Object();
    
    /**
     * True once the player is bound to the current surface; it blocks a second attach until the
     * player or surface changes.
     */
    private boolean mDisplaySet = false;
    private ManagedSurfaceView mCurrentSurface = null;

    /**
     * When set, each attach resizes the current view to fit the video inside mResizeWidth by
     * mResizeHeight.
     */
    private boolean mResizeViewToFit = false;
    private int mResizeWidth = 0;
    private int mResizeHeight = 0;
    
    public AndroidVideoManager()
    {
    }
    
    @Override
    public void setPlayer( DorviRaVideoPlayer player )
    {
        // With no player there is nothing attached, and the setDisplay call below returns without
        // action.
        if( player == null )
            mDisplaySet = false;
        
        // The old player is detached only when it is replaced by a different, non-null player,
        // which then gets attached afresh.
        if( mPlayer != null && mPlayer != player && player != null )
        {
            mPlayer.setDisplay( null );
            mDisplaySet = false;
        }

        mPlayer = player;
        
        // Attaches at once if the new player is already prepared and the current surface exists.
        setDisplay();
    }

    @Override
    public void setListener( Listener listener )
    {
        mListener = listener;
        // A listener set after the display is already attached is told at once, so it still gets
        // onViewInitialised. A null listener just stops the callbacks.
        if( mDisplaySet && mListener != null )
            mListener.onViewInitialised();
    }
    
    @Override
    public void showControls( MediaControlsStatus status )
    {
        // A controller is created only when a current surface, a listener and its controller
        // exist; otherwise setView creates one later.
        switch( status )
        {
            case ENotShown:
            {
                // Dropping the controller reference also keeps setDisplay from showing one on the
                // next attach.
                mMediaController = null;
                mShowControls = false;
                mNeverHideControls = false;
                break;
            }
            case EShown:
            {
                if( mCurrentSurface != null && mListener != null && mListener.controller() != null )
                {
                    mMediaController = new StickyMediaController( mCurrentSurface.getContext() );
                    mMediaController.setMediaPlayer( mListener.controller() );
                }
                mShowControls = true;
                mNeverHideControls = false;
                break;
            }
            case ESticky:
            {
                if( mCurrentSurface != null && mListener != null && mListener.controller() != null )
                {
                    mMediaController = new StickyMediaController( mCurrentSurface.getContext() );
                    mMediaController.setMediaPlayer( mListener.controller() );
                }
                mShowControls = true;
                // The sticky flag makes StickyMediaController.hide show the controller again.
                mNeverHideControls = true;
                break;
            }
        }
    }
    
    @Override
    public void resizeViewToFit( int width, int height )
    {
        // A zero width or height turns fitting off; otherwise the box is kept for resizeView at
        // the next attach.
        if( width == 0 || height == 0 )
            mResizeViewToFit = false;
        else
        {
            mResizeViewToFit = true;
            mResizeWidth = width;
            mResizeHeight = height;
        }
    }
    
    public ManagedSurfaceView currentView()
    {
        return mCurrentSurface;
    }

    @Override
    public boolean hasViews()
    {
        // Lets a player tell whether any view is waiting for its video size.
        return mSurfaceViews.size() > 0;
    }
    
    private final ManagedSurfaceView.Listener mSurfaceListener = new ManagedSurfaceView.Listener()
    {
        @Override
        public void onSurfaceCreated( ManagedSurfaceView view )
        {
            // Completes an attach that setView deferred because the current surface was not
            // created yet; surfaces that are not current are ignored.
            synchronized( mSurfaceSyncObject )
            {
                if( !mDisplaySet )
                    if( mCurrentSurface == view )
                        setDisplay();
            }
        }

        @Override
        public void onSurfaceDestroyed( ManagedSurfaceView view )
        {
            synchronized( mSurfaceSyncObject )
            {
                // With the current surface gone, the setDisplay call detaches a prepared player
                // and drops a controller.
                if( mCurrentSurface == view )
                {
                    mCurrentSurface = null;
                    mDisplaySet = false;
                    setDisplay();
                }
            }
        }
    };

    @NotNull
    private final ArrayList<ManagedSurfaceView> mSurfaceViews = new ArrayList<ManagedSurfaceView>();
    
    @Override
    public void addView( ManagedSurfaceView surfaceView )
    {
        synchronized( mSurfaceSyncObject )
        {
            // Duplicate registrations are ignored, so each view gets the surface listener once.
            if( !mSurfaceViews.contains( surfaceView ) )
            {
                DorviRaLog.log( 1, 4, "DorviRa SDK", "AndroidVideoManager::addView " + surfaceView );
                mSurfaceViews.add( surfaceView );
                surfaceView.setListener( mSurfaceListener );
            }
        }
    }

    @Override
    public void setCurrentView( ManagedSurfaceView surfaceView )
    {
        synchronized( mSurfaceSyncObject )
        {
            // Views that were never added with addView are ignored.
            if( mSurfaceViews.contains( surfaceView ) )
                setView( surfaceView );
        }
    }

    @Override
    public void removeView( ManagedSurfaceView surfaceView )
    {
        synchronized( mSurfaceSyncObject )
        {
            if( mSurfaceViews.contains( surfaceView ) )
            {
                DorviRaLog.log( 1, 4, "DorviRa SDK", "AndroidVideoManager::removeView " + surfaceView );
                // A removed view is hidden. If it was current, switching to no view detaches the
                // player.
                surfaceView.setVisibility( View.GONE );
                mSurfaceViews.remove( surfaceView );
                if( mCurrentSurface == surfaceView )
                    setView( null );
            }
        }
    }

    @Override
    public void setDisplay()
    {
        synchronized( mSurfaceSyncObject )
        {
            // Attaching needs a prepared player. Until then this does nothing, and the player
            // calls it again once it is ready.
            if( !mDisplaySet && mPlayer != null && mPlayer.isPrepared() )
            {
                if( mCurrentSurface != null && mCurrentSurface.isCreated() )
                {
                    DorviRaLog.log( 1, 4, "DorviRa SDK", "AndroidVideoPlayer::setDisplay " + mCurrentSurface );
                    // The player shows video only on a surface that has been created.
                    mPlayer.setDisplay( mCurrentSurface.getHolder() );
                    
                    if( mResizeViewToFit )
                        resizeView();
                    
                    if( mListener != null )
                        mListener.onViewInitialised();
                    
                    // No controller could be made without the listener's controller.
                    if( mShowControls && mMediaController != null )
                    {
                        View anchor = mCurrentSurface.getParent() instanceof View ? 
                                (View)mCurrentSurface.getParent() : mCurrentSurface;
                        
                        mMediaController.setAnchorView( mCurrentSurface );
                        mMediaController.setEnabled( true );
                        // A timeout of 0 keeps the controller on screen until hide is called.
                        mMediaController.show( 0 );
                    }
                    
                    mDisplaySet = true;
                }
                else
                {
                    DorviRaLog.log( 1, 4, "DorviRa SDK", "AndroidVideoPlayer::setDisplay null" );
                    // The current surface is missing or not yet created, so the player is detached
                    // from any surface.
                    mPlayer.setDisplay( null );
                    
                    // A current surface not yet created keeps its controller for the attach.
                    if( mMediaController != null && mCurrentSurface == null )
                    {
                        mMediaController.setAnchorView( null );
                        mMediaController = null;
                    }
                    
                    mDisplaySet = false;
                }
            }
        }
    }

    @Override
    public int videoWidth()
    {
        return mPlayer != null ? mPlayer.getVideoWidth() : 0;
    }

    @Override
    public int videoHeight()
    {
        return mPlayer != null ? mPlayer.getVideoHeight() : 0;
    }
    
    /**
     * Scales the video to fill the box while keeping its aspect ratio. The result is written into
     * the current view's layout params.
     */
    private void resizeView()
    {
        int videoWidth = videoWidth();
        int videoHeight = videoHeight();
        
        int nWidth = videoWidth;
        int nHeight = videoHeight;
        
        int nScreenWidth = mResizeWidth;
        int nScreenHeight = mResizeHeight;

        if( nScreenWidth >= nWidth && nScreenHeight >= nHeight )
        {
            // video fits: scale up until one side reaches the box, by the smaller ratio
            if( nScreenWidth > nWidth || nScreenHeight > nHeight )
            {
                // Example: 320x240 video in a 1280x800 box gives ratios 4.0 and 3.33, so height is
                // the limit, and the view becomes 1066x800.
                if( (float)nScreenWidth / nWidth <= (float)nScreenHeight / nHeight )
                {
                    float fRatio = (float)nScreenWidth / nWidth;
                    nHeight = (int)(nHeight * fRatio);
                    nWidth = nScreenWidth;
                }
                else
                {
                    float fRatio = (float)nScreenHeight / nHeight;
                    nWidth = (int)(nWidth * fRatio);
                    nHeight = nScreenHeight;
                }
            }
        }
        else
        {
            // video too big: scale down along the side that overflows most for its length
            int nWidthExtra = nWidth - nScreenWidth; 
            int nHeightExtra = nHeight - nScreenHeight;

            // Example: 1920x1080 video in a 1280x800 box overflows by 640/1280 = 0.5 in width and
            // 280/800 = 0.35 in height, so width is the limit, and the view becomes 1280x720.
            if( (float)nWidthExtra / nScreenWidth >= (float)nHeightExtra / nScreenHeight )
            {
                float fRatio = (float)nScreenWidth / nWidth;
                nHeight = (int)(nHeight * fRatio);
                nWidth = nScreenWidth;
            }
            else
            {
                float fRatio = (float)nScreenHeight / nHeight;
                nWidth = (int)(nWidth * fRatio);
                nHeight = nScreenHeight;
            }
        }

        try 
        {
            // The view's layout params must be of the LinearLayout kind or, failing that cast, the
            // RelativeLayout kind.
            LinearLayout.LayoutParams vlp = (LinearLayout.LayoutParams)mCurrentSurface.getLayoutParams();
            vlp.width = nWidth;
            vlp.height = nHeight;
            mCurrentSurface.setLayoutParams( vlp );
        }
        catch( ClassCastException e ) 
        {
            RelativeLayout.LayoutParams vlp = (RelativeLayout.LayoutParams)mCurrentSurface.getLayoutParams();
            vlp.width = nWidth;
            vlp.height = nHeight;
            mCurrentSurface.setLayoutParams( vlp );
        }
    }
    
    /**
     * Switches the visible view and returns whether the player is now attached. If the new surface
     * is not created yet it returns false, and onSurfaceCreated finishes the attach later.
     */
    private boolean setView( ManagedSurfaceView surfaceView )
    {
        synchronized( mSurfaceSyncObject )
        {
            if( mCurrentSurface != surfaceView )
            {
                DorviRaLog.log( 1, 4, "DorviRa SDK", "AndroidVideoManager::setView " + surfaceView );
                if( mCurrentSurface != null )
                    mCurrentSurface.setVisibility( View.GONE );
                
                mCurrentSurface = surfaceView;
                mDisplaySet = false;
                
                // A new controller is needed because the old one was built on the previous
                // surface's context.
                if( mShowControls && mCurrentSurface != null )
                    if( mListener != null && mListener.controller() != null )
                    {
                        mMediaController = new StickyMediaController( mCurrentSurface.getContext() );
                        mMediaController.setMediaPlayer( mListener.controller() );
                    }
                    
                if( mCurrentSurface != null )
                {
                    mCurrentSurface.setVisibility( View.VISIBLE );
                    
                    if( !mCurrentSurface.isCreated() )
                        return mDisplaySet;
                }
                
                setDisplay();
            }
        }
        
        return mDisplaySet;
    }
}
