/*
 * Plays a Recording through a video recording engine, using the shared play/stop button handling
 * of SimplePlayer. The engine's comment, rating, user and song callbacks are left empty, so this
 * player only drives the two buttons. When playback ends with completed set to true, it asks the
 * recording to report a play and subscribes to the result without acting on any emission or error.
 */
package com.dorvira.android.listeners;

import android.widget.ImageButton;

import com.dorvira.android.activities.DorviRaActivity;
import com.dorvira.android.model.data.CommentBean;
import com.dorvira.android.model.data.recording.Recording;
import com.dorvira.android.model.data.song.Song;
import com.dorvira.android.model.data.user.User;
import com.dorvira.android.model.karaoke.playback.DorviRaPlaybackEngine;
import com.dorvira.android.model.karaoke.playback.DorviRaVideoRecordingPlaybackEngine;

import rx.Observer;

public class RecordingPlayer extends SimplePlayer {

    /**
     * The superclass constructor calls createPlayer, so the engine is built before this
     * constructor body would run.
     */
    public RecordingPlayer(DorviRaActivity activity, Listener listener,
            ImageButton play, ImageButton stop, Recording recording) {
        super(activity, listener, play, stop, recording);
    }
    
    @Override
    protected DorviRaPlaybackEngine createPlayer() {
        // The cast matches because this constructor accepts only a Recording. createPlayer runs
        // inside the SimplePlayer constructor, so it relies only on mActivity and mData, which are
        // set there first.
        return new DorviRaVideoRecordingPlaybackEngine(mActivity, new VideoRecordingPlaybackListener(), (Recording) mData, true);
    }

    class VideoRecordingPlaybackListener extends SimplePlayer.PlaybackListener implements DorviRaVideoRecordingPlaybackEngine.VideoRecordingPlaybackListener {

        @Override
        public void onNextComment(CommentBean comment) {
        }

        @Override
        public void onCommentsCompleted() {
        }

        @Override
        public void onRecordingRated(boolean success, int rating) {
        }

        @Override
        public void onAbuseReported(boolean success, long commentId) {
        }

        @Override
        public void onCommentDeleted(boolean success, long commentId) {
        }

        @Override
        public void onCommentPosted(boolean success, String comment) {
        }

        @Override
        public void onUserLoaded(User user) {
        }

        @Override
        public void onSongLoaded(Song song) {
        }

        @Override
        public void onViewInitialised() {
        }
        
        @Override
        public void onPlaybackStopped(boolean completed) {
            // The base handling runs first, so the buttons and the completion listener are updated
            // before the play report goes out.
            super.onPlaybackStopped(completed);
            
            if (completed) {
                ((DorviRaVideoRecordingPlaybackEngine) mPlayer).recording().notifyPlay().subscribe(new Observer() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(Object o) {                        
                    }                        
                });
            }
        }
    }
}
