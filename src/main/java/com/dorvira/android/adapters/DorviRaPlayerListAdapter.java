package com.dorvira.android.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;
import android.widget.ImageButton;

import com.dorvira.android.abstractions.PlayableListActivity;
import com.dorvira.android.listeners.SimplePlayer;
import com.dorvira.android.utils.ImageLoader;

/**
 * Base for lists whose rows preview audio. It holds one player at a time, for the row at
 * positionItemPlaying.
 */
public abstract class DorviRaPlayerListAdapter extends BaseAdapter {
    
    protected final Context mContext;
    protected final PlayableListActivity mActivity;
    protected final LayoutInflater mInflater;
    public final ImageLoader mImageManager;
    
    protected DorviRaPlayerListAdapter(PlayableListActivity activity) {
        mContext = activity;
        mActivity = activity;
        mInflater = LayoutInflater.from(mContext);
        mImageManager = new ImageLoader(mActivity, 3);
    }
    
    private boolean isPlaying = false;

    protected SimplePlayer mPlayer;
    protected int positionItemPlaying = -1;

    /**
     * When playback ends by itself, the flag and the playing row are cleared, so later binds show
     * the play button.
     */
    SimplePlayer.Listener mPlayerListener = new SimplePlayer.Listener() {
        @Override
        public void onCompletion() {
            isPlaying = false;
            resetItemPlaying();
        }
    };
    
    protected synchronized void startPlayer(int position, ImageButton playBtn, ImageButton stopBtn) {
        // Pressing the same row again reuses its player, so pressPlayPause toggles it. Pressing
        // another row first releases the old player. For example, with row 2 playing, a
        // press on row 5 releases row 2's player and creates one for row 5.
        if (mPlayer == null || positionItemPlaying != position) { // create only if not already created
            stopPlayer(position);
            mPlayer = createPlayer(position, playBtn, stopBtn);
            positionItemPlaying = position;
        }

        if (mPlayer != null) {
            mPlayer.pressPlayPause();
        }
        
        isPlaying = true;
        Log.e("DorviRa SDK", "We are playing");
    }
    
    protected abstract SimplePlayer createPlayer(int position, ImageButton playBtn, ImageButton stopBtn);

    public void destroy() {
        if (mPlayer != null) {
            mPlayer.release();
        }
    }
    
    public boolean isPlaying() {
        return isPlaying;
    }

    public void stopPlayer() {
        // A playing row's index is never -1, so a playing player is also released.
        stopPlayer(-1);
    }

    protected synchronized void stopPlayer(int pos) {
        // Only a player that is kept is paused: the stop that a pause queues must not run on a
        // player released here.
        if (isPlaying && pos == positionItemPlaying) {
            mPlayer.pressPlayPause();
        }
        isPlaying = false;
        Log.e("DorviRa SDK", "We are NOT playing");

        // When pos is the playing row, the player is only paused and kept, so a later press
        // resumes it.
        if (pos != positionItemPlaying) {
            if (mPlayer != null) {
                mPlayer.release();
                Log.e("DorviRa SDK", "Released the old player");
            }
            positionItemPlaying = -1;
        }
    }
    
    private synchronized void resetItemPlaying() {
        positionItemPlaying = -1;
    }
}
