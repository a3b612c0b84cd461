/*
 * Plays a song's preview. createPlayer streams previewUrl when no local files exist and local play
 * is not forced; otherwise it plays previewFilename as AAC. fetchFiles downloads only when forced
 * or on Wi-Fi and then marks files as loaded.
 */
package com.dorvira.android.model.karaoke.playback;

import android.app.Activity;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.android.model.data.song.Song;
import com.dorvira.android.model.karaoke.base.DorviRaPlaybackEngineBase;
import com.dorvira.android.model.media.base.MediaEngine;

import java.io.InvalidObjectException;

import org.jetbrains.annotations.NotNull;

/**
 * Extension of playback engine {@link DorviRaPlaybackEngine} to play back songs
 */
public class DorviRaSongPlaybackEngine extends DorviRaPlaybackEngine {

    public @NotNull Song song() {
        // Casts the shared mData to Song, which holds while mData is the song passed to the
        // constructor.
        return (Song) mData;
    }

    public DorviRaSongPlaybackEngine(@NotNull Activity activity, @NotNull DorviRaPlaybackEngineBase.Listener listener, @NotNull Song song, boolean keepScreenOn) {
        super(activity, listener, song, keepScreenOn);
    }

    @Override
    protected boolean createPlayer() {
        boolean res = true;

        try {
            // Unlike the recording engine, the local branch always uses AAC instead of deriving
            // the format from the file name.
            if (!mData.hasLocalFiles() && !mForceLocalPlay)
                mPlayer = DorviRaEngine.engine().mediaEngine().createPlayer(mPlayerListener, MediaEngine.AudioFormat.STREAMING, song().previewUrl());
            else
                mPlayer = DorviRaEngine.engine().mediaEngine().createPlayer(mPlayerListener, MediaEngine.AudioFormat.AAC, song().previewFilename());
        } catch (InvalidObjectException e) {
            e.printStackTrace();
            // On failure no player is assigned and false is returned.
            res = false;
        }

        return res;
    }


    @Override
    protected void fetchFiles() {
        if (mForceLocalPlay || DorviRaEngine.engine().isWifiConnected())
            super.fetchFiles();
        // Files are marked loaded even when the download was skipped off Wi-Fi; createPlayer then
        // streams unless local files already exist.
        state().filesLoaded();
    }

    @NotNull
    @Override
    public String toString() {
        return "DorviRa Song Player";
    }
}
