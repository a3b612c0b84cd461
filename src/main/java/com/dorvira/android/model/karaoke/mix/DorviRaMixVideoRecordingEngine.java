/*
 * Adds video to the mix engine: when the recording is not AAC, the recording and the backing track
 * play through video-capable synchronized players tied to a video manager that owns the display
 * views. The manager is created in the constructor and reports when its view is ready. That report
 * reaches the listener on the UI thread at once if the player is already prepared. Otherwise it
 * waits in mViewInitialised until doPlaybackPrepared runs. Releasing the player also detaches it
 * from the manager.
 */
package com.dorvira.android.model.karaoke.mix;

import android.app.Activity;
import android.widget.MediaController;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.android.model.data.track.Track;
import com.dorvira.android.model.karaoke.base.DorviRaPlaybackEngineBase;
import com.dorvira.android.model.karaoke.base.DorviRaVideoPlayback;
import com.dorvira.android.model.karaoke.base.VideoListener;
import com.dorvira.android.model.media.base.MediaEngine;
import com.dorvira.android.model.media.interfaces.DorviRaVideoManager;
import com.dorvira.android.model.media.interfaces.DorviRaVideoPlayer;

import java.io.InvalidObjectException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DorviRaMixVideoRecordingEngine extends DorviRaMixRecordingEngine implements DorviRaVideoPlayback {

    /**
     * The constructor's listener must implement both interfaces, since listener() and
     * videoListener() each cast mListener.
     */
    public interface VideoMixSongListener extends MixSongListener, VideoListener {}

    /**
     * Remembers a view-ready report that came before the player was prepared; it is cleared once
     * the report has been delivered.
     */
    private boolean mViewInitialised = false;

    public DorviRaMixVideoRecordingEngine(@NotNull Activity activity,
                                           @NotNull DorviRaPlaybackEngineBase.Listener listener,
                                           @NotNull Track data,
                                           boolean keepScreenOn,
                                           @NotNull String recordingFilename,
                                           boolean headsetUsed) {
        super(activity, listener, data, keepScreenOn, recordingFilename, headsetUsed);
        DorviRaVideoManager surfaceManager;
        try {
            surfaceManager = DorviRaEngine.engine().mediaEngine().createVideoManager();
        } catch (InvalidObjectException e) {
            surfaceManager = null;
            e.printStackTrace();
        }
        mSurfaceManager = surfaceManager;
        // The manager's listener is installed during construction, before any player exists, so
        // early view-ready reports reach VideoManagerListener and are deferred.
        mSurfaceManager.setListener(new VideoManagerListener());
    }

    @Override
    public VideoListener videoListener() {
        return (VideoListener) mListener;
    }

    @Override
    @Nullable
    public DorviRaVideoPlayer videoPlayer() {
        // The cast assumes mPlayer was built by the video branch of createPlayer.
        return (DorviRaVideoPlayer) mPlayer;
    }

    private final DorviRaVideoManager mSurfaceManager;
    @Override
    public final DorviRaVideoManager videoViews() {
        return mSurfaceManager;
    }

    @Override
    protected boolean createPlayer() {

        // Only the recording's format picks the branch; the backing track's format is passed on
        // unchanged in either branch.
        if (getFormat(mRecordingFilename) == MediaEngine.AudioFormat.AAC) {
            // Audio-only recording: use the audio-only players.
            return super.createPlayer();
        } else {
            try {
                mPlayer = DorviRaEngine.engine().mediaEngine().createVideoSynchronizedPlayers(
                        mPlayerListener,
                        getFormat(mRecordingFilename),
                        mRecordingFilename,
                        getFormat(track().backingTrackFilename()),
                        track().backingTrackFilename(),
                        mSurfaceManager);
            } catch (InvalidObjectException e) {
                e.printStackTrace();
                return false;
            }
            // The manager receives the player only after creation succeeded; the AAC branch never
            // calls setPlayer.
            mSurfaceManager.setPlayer(videoPlayer());
        }
        return true;
    }

    @Override
    public void doPlaybackPrepared() {
        // Runs the base handling first, then delivers any view-ready report that was held back
        // because it came before preparation.
        super.doPlaybackPrepared();

        if (mViewInitialised) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    videoListener().onViewInitialised();
                }
            });
            // Cleared so each deferred report is delivered once.
            mViewInitialised = false;
        }
    }

    @Override
    public void doReleasePlayer() {
        super.doReleasePlayer();
        // Detaches the released player so the manager no longer holds a reference to it.
        videoViews().setPlayer(null);
    }

    private class VideoManagerListener implements DorviRaVideoManager.Listener {

        @Override
        public MediaController.MediaPlayerControl controller() {
            // No media controller is offered, so the manager gets no playback controls from this
            // engine.
            return null;
        }

        @Override
        public void onViewInitialised() {
            // Example: if the view becomes ready while mPlayer is still null (before createPlayer)
            // or not yet prepared, the flag is set and doPlaybackPrepared delivers the report
            // later; otherwise it is posted to the UI thread now.
            if (mPlayer == null || !mPlayer.isPrepared()) {
                mViewInitialised = true;
            } else {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        videoListener().onViewInitialised();
                    }
                });

            }
        }
    }
}
