package com.dorvira.android.listeners;

import android.widget.ImageButton;

import com.dorvira.android.activities.DorviRaActivity;
import com.dorvira.android.model.data.DorviRaData;
import com.dorvira.android.model.data.song.Song;
import com.dorvira.android.model.karaoke.playback.DorviRaPlaybackEngine;
import com.dorvira.android.model.karaoke.playback.DorviRaSongPlaybackEngine;

public class SongPlayer extends SimplePlayer {
    
    public SongPlayer(DorviRaActivity activity, Listener listener, ImageButton play, ImageButton stop, DorviRaData data) {
        super(activity, listener, play, stop, data);        
    }

    @Override
    protected DorviRaPlaybackEngine createPlayer() {
        // The constructor accepts any DorviRaData. Anything other than a Song fails this cast
        // while the SimplePlayer constructor is still running.
        return new DorviRaSongPlaybackEngine(mActivity, new PlaybackListener(), (Song) mData, false);
    }

}
