/*
 * Runs the karaoke recording screen, where the user sings along to a backing track with a camera
 * preview, scrolling or video lyrics and a mic level bar, then moves on to the mix screen.
 * onCreate builds a DorviRaVideoRecordingEngine with two listeners: KaraokeRecordListener turns
 * playback, recording, download and lyrics events into button, slider and dialog changes, and
 * PreviewListener forwards mic levels to the level bar on the UI thread. The camera is chosen in
 * onCreate or restored from saved state. Its preview is set up only after the first global layout,
 * because it needs the measured size of the camera container, and mViewInitialised marks that
 * setup as done. A "close" flag in shared preferences is written when the user leaves through home
 * and is read back in onActivityResult.
 */
package com.dorvira.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.flurry.android.FlurryAgent;
import com.dorvira.android.DorviRaEngine;
import com.dorvira.android.R;
import com.dorvira.android.controls.BarLevelDrawable;
import com.dorvira.android.model.data.song.Song;
import com.dorvira.android.model.data.track.Track;
import com.dorvira.android.model.data.track.TrackBean;
import com.dorvira.android.model.karaoke.record.DorviRaRecordingEngine;
import com.dorvira.android.model.karaoke.record.DorviRaVideoRecordingEngine;
import com.dorvira.android.model.media.interfaces.DorviRaCameraPreview;
import com.dorvira.android.model.media.interfaces.DorviRaPreview;
import com.dorvira.android.model.view.CameraSurfaceView;
import com.dorvira.android.model.view.KaraokeScrollText;
import com.dorvira.android.model.view.NoCameraAvailableException;
import com.dorvira.android.utils.DialogUtils;
import com.dorvira.android.utils.ShareUtils;

public class RecordSongActivity extends AudioActivity {

    /**
     * Result code set just before finishing, when onActivityResult finds the shared "close" flag
     * set.
     */
    private static final int FINISH_RESULT = 10;

    private ImageButton mRecordButton;
    private VideoView mVideoLyrics;
    private KaraokeScrollText mScrollText;
    private BarLevelDrawable mBarLevel;
    private TextView mRecordText;
    /**
     * Passed as the "mode" extra to AboutActivity by both help actions; assigned in
     * initialiseViews.
     */
    private String mHelpPage;
    private ImageButton mCameraCycle;

    private CameraSurfaceView mVideoPreview;
    /**
     * Either mScrollText or mVideoLyrics, picked in onTrackLoaded and handed to the engine to
     * drive.
     */
    private View mLyricsView;
    /**
     * Its measured width and height size the camera preview; both are zero until the first layout
     * pass, hence the global layout wait in onCreate.
     */
    private View mCameraLayout;
    /**
     * Set when the share dialog opens, so that only the next onActivityResult passes its data to
     * the Facebook callback; cleared there.
     */
    private boolean mIsSharingApp = false;
    /**
     * False when no camera index was found or a camera call threw NoCameraAvailableException; it
     * hides the cycle button and makes updateTrackInfo show the cover image.
     */
    private boolean mHasCamera = true;
    /**
     * Camera index in use, or NO_CAMERA; saved in onSaveInstanceState and read back in onCreate
     * together with has_camera.
     */
    private int mCameraId = DorviRaCameraPreview.NO_CAMERA;

    /**
     * This cast holds only because onCreate assigns a DorviRaVideoRecordingEngine to mEngine.
     */
    DorviRaVideoRecordingEngine recordingEngine() {
        return (DorviRaVideoRecordingEngine) mEngine;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialiseViews(R.layout.record_song);

        // The "track" extra must hold a serialized TrackBean. The engine is built before any
        // camera query because every camera call goes through its video preview.
        Track track = new Track((TrackBean) getIntent().getSerializableExtra("track"));
        mEngine = new DorviRaVideoRecordingEngine(this, new KaraokeRecordListener(), track, true, new PreviewListener());

        // Initialise camera
        if (savedInstanceState != null) {
            // On recreation the saved choice is reused instead of being detected again, so a
            // camera picked with the cycle button is kept.
            mCameraId = savedInstanceState.getInt("camera_id");
            mHasCamera = savedInstanceState.getBoolean("has_camera");
        } else {
            mCameraId = recordingEngine().videoPreview().frontFacingCamera();
            // Front camera first, otherwise camera 0. Example: with only a back camera,
            // frontFacingCamera gives NO_CAMERA and cameraCount gives 1, so index 0 is used.
            if(mCameraId == DorviRaCameraPreview.NO_CAMERA && recordingEngine().videoPreview().cameraCount() > 0) {
                // no front facing camera, so use the first camera
                mCameraId = 0;
            }
            if (mCameraId == DorviRaCameraPreview.NO_CAMERA)
                mHasCamera = false;
            else
                mHasCamera = true;
            if (mHasCamera) {
                try {
                    // Locks the screen to the chosen camera's orientation; if the call throws, the
                    // screen carries on without a camera.
                    setRequestedOrientation(recordingEngine().videoPreview().cameraOrientation(mCameraId));
                } catch(NoCameraAvailableException e) {
                    e.printStackTrace();
                    mHasCamera = false;
                }
            }
        }

        // Wait for camera view to be set up
        if(!mHasCamera)
            mCameraCycle.setVisibility(View.GONE);
        // The listener can fire on every later layout pass too, so mViewInitialised makes the
        // camera setup and first preview start run only once.
        final ViewTreeObserver observer = findViewById(R.id.mainLayout).getViewTreeObserver();
        if(observer.isAlive()) {
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if(mViewInitialised)
                        return;
                    try {
                        // Order matters here: size the preview for the camera container, select
                        // the camera, then attach the surface view as both the video preview and
                        // the current preview.
                        if (mHasCamera) {
                            // Setup initial camera preview
                            recordingEngine().videoPreview().setupCameraPreview(mCameraId,
                                    mCameraLayout.getWidth(), mCameraLayout.getHeight());
                            recordingEngine().videoPreview().chooseCamera(mCameraId);
                            recordingEngine().videoPreview().setVideoPreview(mVideoPreview);
                            recordingEngine().videoPreview().setCurrentPreview(mVideoPreview);
                        }
                    } catch (NoCameraAvailableException e) {
                        e.printStackTrace();
                        mHasCamera = false;
                    }

                    // Start the preview
                    recordingEngine().preview().start();
                    mViewInitialised = true;
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // While the download dialog is showing, playback is left alone. Otherwise the play button
        // is reset and playback is prepared again, which pairs with the release in onStop.
        if (!progressDialogIsShowing()) {
            showPlayButton();
            recordingEngine().preparePlayback();
        }

        // camera preview
        if (mViewInitialised) {
            if(mHasCamera) {

            }
            // Runs only after the layout listener has finished its first setup; before that, the
            // listener starts the preview itself.
            recordingEngine().preview().start();
        }
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    public void onStop() {
        FlurryAgent.onEndSession(this);

        super.onStop();
        // The preview always stops. Progress is saved and the engine released only when no
        // download dialog is up, matching the guarded prepare in onStart.
        recordingEngine().preview().stop();
        if (!progressDialogIsShowing()) {
            recordingEngine().saveProgress();
            recordingEngine().release();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // A My Tracks below is brought back (this screen cleared from above it) rather than stacked twice.
        Intent intent = new Intent(this, MyTracksActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keys read back in onCreate when the screen is recreated.
        outState.putInt("camera_id", mCameraId);
        outState.putBoolean("has_camera", mHasCamera);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When the "close" flag is set on return from another screen, this screen also finishes
        // with FINISH_RESULT.
        SharedPreferences modulePrefs = getSharedPreferences(
                "dorvira_user_prefs", MODE_PRIVATE);
        boolean close = modulePrefs.getBoolean("close", false);
        if(close) {
            SharedPreferences.Editor prefEdit = modulePrefs.edit();
            prefEdit.putBoolean("close", true);
            prefEdit.commit();
            setResult(FINISH_RESULT);
            finish();
        }
        // Facebook sharing
        if(mIsSharingApp) {
            mIsSharingApp = false;
            if(data != null) {
                ShareUtils.facebookCallback(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Below Ice Cream Sandwich no options menu is shown; the home, share and help image
        // buttons wired in initialiseViews offer the same actions.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return false;
        }
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.general_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Writes the same "close" flag that onActivityResult reads, then finishes; the
                // header home button does the same.
                SharedPreferences modulePrefs = getSharedPreferences(
                        "dorvira_user_prefs", MODE_PRIVATE);
                SharedPreferences.Editor prefEdit = modulePrefs.edit();
                prefEdit.putBoolean("close", true);
                prefEdit.commit();
                finish();
                return true;
            case R.id.menu_help:
                Intent intent = new Intent(this, AboutActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("mode", mHelpPage);
                intent.putExtras(bundle);
                startActivity(intent);
                overridePendingTransition(R.anim.right_to_left2, R.anim.left_to_right2);
                return true;
            case R.id.menu_share:
                mIsSharingApp = true;
                DialogUtils.showShareChoiceDialog(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void play() {
        // Play and stop both send pressPlayPause, so the engine toggles its state and reports back
        // through KaraokeRecordListener.
        recordingEngine().pressPlayPause();
    }

    @Override
    protected void stopPlayback() {
        recordingEngine().pressPlayPause();
    }

    @Override
    protected void setPosition(long positionInMillis) {
        recordingEngine().setPosition(positionInMillis);
    }

    @Override
    protected String actionBarSubtitle() {
        return "Sing your song";
    }

    @Override
    protected void updateTrackInfo(Song song) {
        mSongTitle.setVisibility(View.VISIBLE);
        mArtistName.setVisibility(View.VISIBLE);
        // The cover image is loaded only when there is no camera.
        if(!mHasCamera) {
            mSingerIcon.setVisibility(View.VISIBLE);
            mImageManager.DisplayImage(song.coverUrl(), this, mSingerIcon);
        }
        mSongTitle.setText(song.songTitle());
        mArtistName.setText(song.artistName());
    }

    @Override
    protected void initialiseViews(int mainView) {
        // Called from onCreate before mEngine is assigned; the click handlers here call
        // recordingEngine() only when clicked, which is later.
        super.initialiseViews(mainView);

        ImageView view = (ImageView) findViewById(R.id.home);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences modulePrefs = getSharedPreferences(
                        "dorvira_user_prefs", MODE_PRIVATE);
                SharedPreferences.Editor prefEdit = modulePrefs
                        .edit();
                prefEdit.putBoolean("close", true);
                prefEdit.commit();
                finish();
            }
        });

        view = (ImageView) findViewById(R.id.share_app);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIsSharingApp = true;
                DialogUtils.showShareChoiceDialog(RecordSongActivity.this);
            }
        });

        view = (ImageView) findViewById(R.id.help);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RecordSongActivity.this, AboutActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("mode", mHelpPage);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        mHelpPage = "HelpRecordKaraoke";

        mRecordText = (TextView)findViewById(R.id.recordText);
        mRecordButton = (ImageButton)findViewById(R.id.rec_button);
        // Pulses the record button until recording starts; showRecordStopButton then replaces this
        // animation.
        Animation recordButtonAnimation = AnimationUtils.loadAnimation(this, R.anim.zoom_in_out);
        mRecordButton.startAnimation(recordButtonAnimation);
        mRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One button both starts and stops recording; the engine reports each step through
                // KaraokeRecordListener.
                recordingEngine().pressRecordStop();
            }
        });

        mVideoLyrics = (VideoView) findViewById(R.id.video_lyrics_view);
        mScrollText = (KaraokeScrollText) findViewById(R.id.lyricsScroller);
        mBarLevel = (BarLevelDrawable) findViewById(R.id.bar_level_drawable_view);

        mVideoPreview = (CameraSurfaceView) findViewById(R.id.camera_view);
        mCameraCycle = (ImageButton) findViewById(R.id.cycle_camera);
        mCameraCycle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mHasCamera) {
                    // nextCamera may return NO_CAMERA. In that case no preview is set up, but
                    // chooseCamera and start are still called and the icon switches to video_off.
                    mCameraId = recordingEngine().videoPreview().nextCamera();
                    try {
                        recordingEngine().videoPreview().stop();
                        if (mCameraId != DorviRaCameraPreview.NO_CAMERA) {
                            recordingEngine().videoPreview().setupCameraPreview(mCameraId,
                                    mCameraLayout.getWidth(), mCameraLayout.getHeight());
                        }
                        recordingEngine().videoPreview().chooseCamera(mCameraId);
                        recordingEngine().videoPreview().start();
                        // The button icon follows the camera just chosen: video_on for a camera,
                        // video_off for -1.
                        if(mCameraId != DorviRaCameraPreview.NO_CAMERA) {
                            mCameraCycle.setImageResource(R.drawable.video_on);
                            int orientation = recordingEngine().videoPreview()
                                    .cameraOrientation(mCameraId);
                            // The requested orientation is changed only when it differs, since
                            // changing it can recreate the activity.
                            if (DorviRaEngine.engine().getScreenOrientation(RecordSongActivity.this) != orientation)
                                setRequestedOrientation(orientation);
                        } else {
                            mCameraCycle.setImageResource(R.drawable.video_off);
                        }
                    } catch (NoCameraAvailableException e) {
                        e.printStackTrace();
                        mHasCamera = false;
                    }
                }
            }
        });

        mCameraLayout = findViewById(R.id.avatar);
        // Hidden until updateTrackInfo fills them once the song has loaded.
        mSongTitle.setVisibility(View.GONE);
        mArtistName.setVisibility(View.GONE);
        mSingerIcon.setVisibility(View.INVISIBLE);
    }

    /**
     * Swaps the pulsing animation for the recording animation and relabels the button so that the
     * next press stops the recording.
     */
    private void showRecordStopButton() {
        Animation recordButtonAnimation = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.recording_animation);
        mRecordButton.startAnimation(recordButtonAnimation);
        mRecordButton.setBackgroundResource(R.drawable.play_but_pressed);
        mRecordText.setText("  Stop");
    }

    private void disablePlayButton() {
        mPlayButton.setEnabled(false);
        mPlayButton.setBackgroundResource(R.drawable.play_but_disabled);
    }

    /**
     * Hands the track info, the recording file name and the current screen orientation to the mix
     * screen, then finishes so this screen is not left below it.
     */
    private void redirectToMixActivity() {
        Intent intent = new Intent(getApplicationContext(), MixRecordedSongActivity.class);
        intent.putExtra("track", recordingEngine().track().info());
        intent.putExtra("recording_name", recordingEngine().recordingFilename());
        intent.putExtra("recording_orientation", DorviRaEngine.engine().getScreenOrientation(this));
        startActivity(intent);
        finish();
    }

    void setProgressText() {
        // Called from the listener callbacks after the slider moves, so the text follows the
        // engine's position.
        mProgressText.setText(recordingEngine().positionText());
    }

    private class PreviewListener implements DorviRaPreview.Listener {

        @Override
        public void onError(String errorText) {
        }

        /**
         * Last level received. Only a change posts an update, so repeated levels such as 0.4, 0.4,
         * 0.5 post just two runnables; the post goes through runOnUiThread so that the bar is only
         * touched on the UI thread.
         */
        float mMicLevel;

        @Override
        public void onMicLevel(float level) {
            float oldMicLevel = mMicLevel;
            mMicLevel = level;
            if (oldMicLevel != mMicLevel) {
                runOnUiThread( new MicLevels(oldMicLevel, mMicLevel));
            }
        }

        private class MicLevels implements Runnable {

            private final float mOldLevel, mLevel;

            private MicLevels(float oldLevel, float level) {
                mOldLevel = oldLevel;
                mLevel = level;
            }

            @Override
            public void run() {
                mBarLevel.setLevel(mLevel);
            }
        }
    }

    private class KaraokeRecordListener implements DorviRaRecordingEngine.RecordSongListener {

        // playback
        @Override
        public void onPlaybackPrepared() {
            // The slider counts milliseconds cast to int, with its maximum set to the track
            // duration and its progress to the current position.
            mPlayButton.setEnabled(true);
            mDurationText.setText(recordingEngine().durationText());
            mProgressSlider.setMax((int)recordingEngine().duration());
            mProgressSlider.setProgress((int)recordingEngine().position());
            setProgressText();
        }

        @Override
        public void onPlaybackStarted() {
            mPlayButton.setEnabled(true);
            mIsPlaying = true;

        }

        @Override
        public void onPlaybackStopped(boolean complete) {
            mPlayButton.setEnabled(true);
            showPlayButton();
            mIsPlaying = false;
        }

        @Override
        public void onPlayPressed() {
            showStopButton();
            mPlayButton.setEnabled(false);
        }

        // recording

        @Override
        public void onRecordPressed() {
            // While recording, play stays disabled, record is disabled until onRecordStarted, and
            // the cycle button is hidden so the camera cannot change mid-take.
            disablePlayButton();
            showRecordStopButton();
            mRecordButton.setEnabled(false);
            mCameraCycle.setVisibility(View.GONE);
        }

        @Override
        public void onRecordStarted() {
            // The slider is rescaled to the recording duration once recording has begun.
            int duration = (int) recordingEngine().duration();
            mProgressSlider.setMax(duration);
            mRecordButton.setEnabled(true);
        }

        @Override
        public void onStopPressed() {
            // Both buttons stay disabled until onRecordStopped enables them again.
            mPlayButton.setEnabled(false);
            mRecordButton.setEnabled(false);
        }

        @Override
        public void onPausePressed() {
            showPlayButton();
            mPlayButton.setEnabled(false);
        }

        @Override
        public void onRecordStopped() {
            mPlayButton.setEnabled(true);
            mRecordButton.setEnabled(true);
            redirectToMixActivity();
        }

        // progress
        @Override
        public void onProgress(long position) {
            mProgressSlider.setProgress((int) position);
            setProgressText();
        }

        @Override
        public void onDownloadingFilesProgress(int progress) {
            // Skipped while finishing so that no dialog is shown for a closing screen. The dialog
            // is created on the first progress event with a maximum of 100, and cancelling it
            // closes this screen.
            if (!RecordSongActivity.this.isFinishing()) {
                if (!RecordSongActivity.this.progressDialogIsShowing())
                    showProgressDialog("The track is downloading", 100,
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    finish();
                                }
                            });
                setProgressDialogProgress(progress);
            }
        }

        @Override
        public void onDownloadingFilesCompleted() {
            hideAndDestroyProgressDialog();
        }

        @Override
        public void onDownloadingFilesError(Throwable throwable) {
            if (!RecordSongActivity.this.isFinishing()) {
                // Cancelling the error dialog closes the screen; the progress dialog is removed
                // either way.
                new AlertDialog.Builder(RecordSongActivity.this).setMessage("The file cannot be found").setTitle("Error Downloading Backing Track").setCancelable(true)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                finish();
                            }
                        }).show();
                hideAndDestroyProgressDialog();
            }
        }

        @Override
        public void onSongLoaded(Song song) {
            updateTrackInfo(song);
        }

        @Override
        public void onTrackLoaded(Track track) {
            // XML lyrics use the scrolling text view; otherwise the lyrics video is shown. The
            // engine is then pointed at whichever view was chosen.
            if(recordingEngine().track().hasXmlLyrics()) {
                mLyricsView = mScrollText;
                mVideoLyrics.setVisibility(View.GONE);
                mScrollText.setVisibility(View.VISIBLE);
            } else {
                mLyricsView = mVideoLyrics;
                mScrollText.setVisibility(View.GONE);
                mVideoLyrics.setVisibility(View.VISIBLE);
            }
            recordingEngine().setupLyrics(mLyricsView);
        }

        @Override
        public void onPlaybackError(int errorLocation, String errorText) {
            // Handled as a completed stop. If playback had been running, pressPlayPause is sent
            // once more, the same call stopPlayback makes.
            boolean wasPlaying = mIsPlaying;
            onPlaybackStopped(true);
            if(wasPlaying) {
                recordingEngine().pressPlayPause();
            }
        }

        @Override
        public void onRecordError(int errorLocation, String errorText) {
            // Handled like a normal stop, so the screen still moves on to the mix screen with
            // whatever was recorded.
            Log.e("DorviRa", "ERROR: " + errorText);
            onRecordStopped();
        }

        @Override
        public void onVolume(float decibels) {
        }
    }
}
