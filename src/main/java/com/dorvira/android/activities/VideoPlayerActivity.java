/*
 * Plays a user recording passed in the "recording" extra through a video playback engine and shows
 * it in a surface view. The view is attached to the engine on the first global layout, when its
 * parent's size is known, and a flag stops that setup from running again. Playback is prepared in
 * each onStart, and progress is saved and the engine released in each onStop. A private listener
 * shows progress dialogs for buffering and downloads, and closes the screen when a download fails
 * and the user cancels the error dialog.
 */
package com.dorvira.android.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;

import com.dorvira.android.R;
import com.dorvira.android.model.data.CommentBean;
import com.dorvira.android.model.data.recording.Recording;
import com.dorvira.android.model.data.recording.RecordingBean;
import com.dorvira.android.model.data.song.Song;
import com.dorvira.android.model.data.user.User;
import com.dorvira.android.model.karaoke.playback.DorviRaVideoRecordingPlaybackEngine;
import com.dorvira.android.model.media.interfaces.DorviRaVideoManager;
import com.dorvira.android.model.view.ManagedSurfaceView;

public class VideoPlayerActivity extends DorviRaActivity {

    private DorviRaVideoRecordingPlaybackEngine mPlaybackEngine;
    private ManagedSurfaceView mVideoView;
    /**
     * Set once the layout callback has attached and sized the view; onResume only re-selects the
     * view after that.
     */
    private boolean mViewInitialised = false;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         
        setContentView(R.layout.video_player);
        mVideoView = (ManagedSurfaceView)findViewById(R.id.surfaceView);

        //Get recording from the intent
        Recording recording = new Recording((RecordingBean)getIntent().getSerializableExtra("recording"));
        mPlaybackEngine = new DorviRaVideoRecordingPlaybackEngine(this, new PlaybackListener(), recording, true);
        mPlaybackEngine.videoViews().showControls(DorviRaVideoManager.MediaControlsStatus.ESticky);

        //Add the video view to the view hierarchy when the layout has been set
        ViewTreeObserver viewTreeObserver = findViewById(R.id.mainLayout).getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The layout listener is never removed and fires on every layout pass, so this
                    // flag makes the attach run only once.
                    if(!mViewInitialised) {
                        mPlaybackEngine.videoViews().addView(mVideoView);
                        View parent = (View) mVideoView.getParent();
                        // Fits the video to the parent's size as measured at that first layout.
                        mPlaybackEngine.videoViews().resizeViewToFit(parent.getWidth(), parent.getHeight());
                        mPlaybackEngine.videoViews().setCurrentView(mVideoView);
                        mViewInitialised = true;
                    }
                }
            });
        }
    }

    /**
     * Playback is prepared on every start because onStop releases the engine.
     */
    @Override
    protected void onStart() {
        super.onStart();
        mPlaybackEngine.preparePlayback();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Progress is saved before release, while the engine still holds its state.
        mPlaybackEngine.saveProgress();
        mPlaybackEngine.release();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume, layout has not run yet, so nothing happens here and the layout
        // callback does the setup.
        if(mViewInitialised) {
            mVideoView.setVisibility(View.INVISIBLE);
            mPlaybackEngine.videoViews().setCurrentView(mVideoView);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Most callbacks are left empty; only play, download progress, download completion and
     * download error change the screen.
     */
    private class PlaybackListener implements  DorviRaVideoRecordingPlaybackEngine.VideoRecordingPlaybackListener {
        @Override public void onPlaybackPrepared() { }
        @Override public void onPlaybackStarted() { }
        @Override public void onPlaybackStopped(boolean completed) { }
        @Override public void onProgress(long position) { }
        @Override public void onNextComment(CommentBean comment) { }
        @Override public void onCommentsCompleted() { }
        @Override public void onVolume(float volume) { }
        @Override public void onSongLoaded(Song song) { }

        private ProgressDialog mProgressDialog = null;

        @Override public void onPlaybackError(int code, String message){ }
        @Override public void onUserLoaded(User user) {  }
        @Override public void onAbuseReported(boolean success, long commentId) { }
        @Override public void onCommentDeleted(boolean success, long commentId) { }
        @Override public void onRecordingRated(boolean success, int rating) { }
        @Override public void onCommentPosted(boolean success, String comment) { }
        @Override public void onPausePressed() { }
        @Override
        public void onPlayPressed() {
            // Shows a buffering progress dialog when play is pressed.
            showProgressDialog("Buffering...");
        }

        @Override
        public void onDownloadingFilesProgress(int percentage) {
            // A dialog is created only when none is showing, so repeated progress updates reuse
            // one dialog and only change its percentage.
            if(!progressDialogIsShowing())
                showProgressDialog("The recording is downloading");
            setProgressDialogProgress(percentage);
        }
        @Override
        public void onDownloadingFilesCompleted() {
            // Hides and discards the progress dialog once the files are downloaded.
            hideAndDestroyProgressDialog();
        }

        @Override
        public void onDownloadingFilesError(Throwable e) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(VideoPlayerActivity.this);
            // The error dialog has no buttons; cancelling it with back or a tap outside finishes
            // the player, and the progress dialog is hidden right after it is shown.
            alertDialog.setMessage("The file cannot be found").setTitle("Error Downloading User Recording").setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    VideoPlayerActivity.this.finish();
                }
            }).show();
            hideAndDestroyProgressDialog();
        }

        @Override
        public void onViewInitialised() { }
    }


}
