/*
 * Base class that ties one playback engine to a pair of Play and Stop buttons. The constructor
 * shows a progress dialog, builds the engine through createPlayer, starts preparation and disables
 * both buttons. PlaybackListener then reacts to engine callbacks: it closes the dialog when
 * playback is prepared or fails, swaps and enables the buttons as play, start, pause and stop
 * events arrive, and tells Listener when playback ends completed. release frees the engine and
 * puts the row back into its Play state.
 */
package com.dorvira.android.listeners;

import android.view.View;
import android.widget.ImageButton;

import com.dorvira.android.activities.DorviRaActivity;
import com.dorvira.android.model.data.DorviRaData;
import com.dorvira.android.model.karaoke.base.DorviRaPlaybackEngineBase;
import com.dorvira.android.model.karaoke.playback.DorviRaPlaybackEngine;

public abstract class SimplePlayer {
        
    /**
     * Called only from onPlaybackStopped when completed is true.
     */
    public interface Listener {                
        public void onCompletion();
    }
    protected DorviRaPlaybackEngine mPlayer;
    protected DorviRaActivity mActivity;
    protected DorviRaData mData;
    private ImageButton mPlay;
    private ImageButton mStop;
    private Listener mListener;
    
    public SimplePlayer(DorviRaActivity activity, Listener listener, ImageButton play, ImageButton stop, DorviRaData data) {
        mActivity = activity;
        mPlay = play;
        mStop = stop;                     
        mListener = listener;
        mData = data;
        
        // Shown before the engine exists. It is closed by onPlaybackPrepared or onPlaybackError.
        mActivity.showProgressDialog("Loading...");
        
        // Called while subclass fields are not yet initialised, so implementations may use only
        // mActivity and mData. The result must be non-null, because the next line calls it without
        // a check.
        mPlayer = createPlayer();
        mPlayer.preparePlayback();        
        // Both buttons stay disabled until an engine callback or release enables them.
        mPlay.setEnabled(false);
        mStop.setEnabled(false);
    }
    
    public void pressPlayPause() {
        if (mPlayer != null) {
            mPlayer.pressPlayPause();
        }
    }
    
    public void release() {
        if (mPlayer != null) {
            mPlayer.release();
        }
        // A released player's row offers Play again.
        mStop.setVisibility(View.GONE);
        mPlay.setVisibility(View.VISIBLE);
        mPlay.setEnabled(true);
    }
            
    protected abstract DorviRaPlaybackEngine createPlayer();

    
    class PlaybackListener implements DorviRaPlaybackEngineBase.Listener {

        @Override
        public void onDownloadingFilesError(Throwable e) {                        
        }

        @Override
        public void onDownloadingFilesProgress(int percentage) {                        
        }

        /**
         * The buttons go back to showing Play and the dialog closes, but their enabled state is
         * left as it was.
         */
        @Override
        public void onPlaybackError(int what, String error) {
            mStop.setVisibility(View.GONE);
            mPlay.setVisibility(View.VISIBLE);
            mActivity.hideAndDestroyProgressDialog();
        }

        @Override
        public void onProgress(long milliseconds) {                            
        }

        @Override
        public void onVolume(float percentage) {                            
        }

        @Override
        public void onPlaybackStopped(boolean completed) {
            // Play is re-enabled for any stop. Visibility is swapped back only for a completed
            // stop, so after a non-completed stop the visible buttons stay as they were.
            mPlay.setEnabled(true);
            
            if (completed) {
                mListener.onCompletion();
                mStop.setVisibility(View.GONE);
                mPlay.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPausePressed() {
            // After a pause Play is visible but disabled, and it stays that way until
            // onPlaybackStopped enables it.
            mStop.setVisibility(View.GONE);
            mPlay.setVisibility(View.VISIBLE);
            mPlay.setEnabled(false);
        }

        @Override
        public void onDownloadingFilesCompleted() {
        }

        @Override
        public void onPlaybackStarted() {
            // Stop becomes usable only once playback has actually started, not at the moment Play
            // was pressed.
            mStop.setEnabled(true);                            
        }

        @Override
        public void onPlaybackPrepared() {
            mActivity.hideAndDestroyProgressDialog();
        }

        @Override
        public void onPlayPressed() {
            // Swaps to the Stop button but keeps it disabled until onPlaybackStarted arrives.
            mStop.setVisibility(View.VISIBLE);
            mPlay.setVisibility(View.GONE);
            mStop.setEnabled(false);
        }     
    }
}
