/*
 * Adds video to recording playback. When the recording has video, a video player is created and
 * linked to a static video manager shared by all instances; otherwise the audio player from the
 * superclass is used. Two events can arrive in either order: the manager reporting its view ready,
 * and the player becoming prepared. mViewSyncObject and mViewInitialised make sure
 * onViewInitialised reaches the video listener, on the UI thread, only once both have happened. A
 * MediaPlayerControl adapter lets Android's MediaController drive this engine's play, pause and
 * seek.
 */
package com.dorvira.android.model.karaoke.playback;

import android.app.Activity;
import android.widget.MediaController;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.android.model.DorviRaLog;
import com.dorvira.android.model.data.recording.Recording;
import com.dorvira.android.model.karaoke.base.DorviRaVideoPlayback;
import com.dorvira.android.model.karaoke.base.VideoListener;
import com.dorvira.android.model.media.base.MediaEngine;
import com.dorvira.android.model.media.interfaces.DorviRaVideoManager;
import com.dorvira.android.model.media.interfaces.DorviRaVideoPlayer;

import java.io.InvalidObjectException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DorviRaVideoRecordingPlaybackEngine extends DorviRaRecordingPlaybackEngine implements DorviRaVideoPlayback {

    public interface VideoRecordingPlaybackListener extends RecordingPlaybackListener, VideoListener {

    }

    /**
     * Static and created by the first constructor that finds it null; each constructor then gives
     * it a new VideoManagerListener bound to that engine.
     */
    private static DorviRaVideoManager mSurfaceManager;
    /**
     * Lock around the prepared check and mViewInitialised, so a view-ready event and preparation
     * finishing at the same time cannot both miss delivery.
     */
    private final Object mViewSyncObject;
    /**
     * Set when the view came up before the player was prepared; doPlaybackPrepared reads it,
     * delivers the event and clears it.
     */
    private boolean mViewInitialised;

    protected class VideoManagerListener implements DorviRaVideoManager.Listener {
        @Override
        public void onViewInitialised() {
            synchronized (mViewSyncObject) {
                // If the player is already prepared, the event is posted to the UI thread now;
                // otherwise the flag is set and delivery waits for doPlaybackPrepared.
                if (mPlayer != null && mPlayer.isPrepared()) {
                    DorviRaLog.log(100, 8, "DorviRa SDK", "PLAYBACK IS ALREADY PREPARED - VIEW INITIALISED ONTO THE MAIN THREAD");
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DorviRaLog.log(100, 8, "DorviRa SDK", "CALL ON VIEW INITIALISED");
                            videoListener().onViewInitialised();
                        }
                    });
                } else {
                    DorviRaLog.log(100, 8, "DorviRa SDK", "VIEW IS INITIALISED BUT PLAYER IS NOT READY");
                    if (mPlayer == null)
                        DorviRaLog.log(100, 8, "DorviRa SDK", "PLAYER IS NULL");
                    else
                        DorviRaLog.log(100, 8, "DorviRa SDK", "PLAYER IS IN STATE " + mPlayer.toString());
                    mViewInitialised = true;
                }
            }
        }

        @Override
        public MediaController.MediaPlayerControl controller() {
            // Hands the manager this engine's adapter, so on-screen controls act on this playback.
            return mMediaPlayerControl;
        }
    }

    private final MediaController.MediaPlayerControl mMediaPlayerControl;

    public DorviRaVideoRecordingPlaybackEngine(@NotNull Activity activity, @NotNull VideoRecordingPlaybackListener listener, @NotNull Recording recording, boolean keepScreenOn) {
        super(activity, listener, recording, keepScreenOn);
        mViewInitialised = false;
        mViewSyncObject = new Object();
        // start and pause both call the same pressPlayPause.
        mMediaPlayerControl = new MediaController.MediaPlayerControl() {
            @Override
            public void start() {
                pressPlayPause();
            }

            @Override
            public void pause() {
                pressPlayPause();
            }

            @Override
            public int getDuration() {
                // duration and position are narrowed to int by casting, and seekTo passes its int
                // straight to setPosition.
                return (int) duration();
            }

            @Override
            public int getCurrentPosition() {
                return (int) position();
            }

            @Override
            public void seekTo(int pos) {
                setPosition(pos);
            }

            @Override
            public boolean isPlaying() {
                return DorviRaVideoRecordingPlaybackEngine.this.isPlaying();
            }

            @Override
            public int getBufferPercentage() {
                // Buffer percentage and audio session id are always 0, and pausing and seeking
                // both ways are always reported as allowed.
                return 0;
            }

            @Override
            public boolean canPause() {
                return true;
            }

            @Override
            public boolean canSeekBackward() {
                return true;
            }

            @Override
            public boolean canSeekForward() {
                return true;
            }

            @Override
            public int getAudioSessionId() {
                return 0;
            }
        };

        if (mSurfaceManager == null) {
            try {
                mSurfaceManager = DorviRaEngine.engine().mediaEngine().createVideoManager();
            } catch (InvalidObjectException e) {
                e.printStackTrace();
            }
        }
        // Runs on every construction, linking the shared manager to this engine's listener.
        mSurfaceManager.setListener(new VideoManagerListener());
    }

    @Override
    public VideoListener videoListener() {
        // The listener is cast to VideoListener; the constructor only accepts a
        // VideoRecordingPlaybackListener, which extends it.
        return (VideoListener) mListener;
    }


    @Override
    @Nullable
    public DorviRaVideoPlayer videoPlayer() {
        return (DorviRaVideoPlayer) mPlayer;
    }

    @Override
    public final DorviRaVideoManager videoViews() {
        return mSurfaceManager;
    }

    @Override
    protected boolean createPlayer() {
        boolean res = true;

        // Without video, creation falls back to the audio player from the superclass, and the
        // manager is not given a player.
        if (!recording().hasVideo())
            res = super.createPlayer();
        else {
            try {
                // Same source rule as audio: stream recordingUrl unless local files exist or local
                // play is forced, and the manager is passed to the new player.
                if (!mData.hasLocalFiles() && !mForceLocalPlay)
                    mPlayer = DorviRaEngine.engine().mediaEngine().createVideoPlayer(mPlayerListener, MediaEngine.AudioFormat.STREAMING, recording().recordingUrl(), mSurfaceManager);
                else
                    mPlayer = DorviRaEngine.engine().mediaEngine().createVideoPlayer(mPlayerListener, getFormat(recording().recordingFilename()), recording().recordingFilename(), mSurfaceManager);
            } catch (InvalidObjectException e) {
                e.printStackTrace();
                // Returns at once, so the manager is not linked to a player that failed to be
                // created.
                return false;
            }
            // The manager is linked to the new player only after creation succeeds.
            mSurfaceManager.setPlayer(videoPlayer());
        }

        return res;
    }

    @Override
    public void doPlaybackPrepared() {
        // The base preparation handling runs first; then, if the view was ready earlier, the
        // delayed event is posted to the UI thread.
        super.doPlaybackPrepared();
        synchronized (mViewSyncObject) {
            if (mViewInitialised) {
                DorviRaLog.log(100, 8, "DorviRa SDK", "PLAYBACK NOW PREPARED - VIEW INITIALISED ONTO THE MAIN THREAD");
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DorviRaLog.log(100, 8, "DorviRa SDK", "CALL ON VIEW INITIALISED");
                        videoListener().onViewInitialised();
                    }
                });
                // Cleared so a later preparation does not deliver the event again unless the view
                // reports ready anew.
                mViewInitialised = false;
            }
        }
    }

    @Override
    public void doReleasePlayer() {
        super.doReleasePlayer();
        // After release, the shared manager is unlinked from the player this engine owned.
        videoViews().setPlayer(null);
    }
}
