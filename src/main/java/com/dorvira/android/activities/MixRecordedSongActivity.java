/*
 * Plays a recorded take back over its track and lets the user seek through it, upload it or go
 * back to record again. onCreate reads the intent extras and builds a
 * DorviRaMixVideoRecordingEngine with a MixSongListener. The first global layout then attaches and
 * sizes the video surface. Play, stop and seek requests go to the engine, and the engine reports
 * back through the listener, which updates the buttons, slider and track info. onStart prepares
 * playback, and onStop saves progress and releases the engine, so every restart prepares the
 * engine again.
 */
package com.dorvira.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.dorvira.android.DorviRaApp;
import com.dorvira.android.DorviRaEngine;
import com.dorvira.android.R;
import com.dorvira.android.model.data.song.Song;
import com.dorvira.android.model.data.track.Track;
import com.dorvira.android.model.data.track.TrackBean;
import com.dorvira.android.model.karaoke.mix.DorviRaMixVideoRecordingEngine;
import com.dorvira.android.model.view.ManagedSurfaceView;

/**
 * Screen for mixing a recorded song. It reads the "track", "recording_name" and
 * "recording_orientation" intent extras and drives a DorviRaMixVideoRecordingEngine.
 */
public class MixRecordedSongActivity extends AudioActivity
{	    
    private int kIntegerMaxVolume = 100;
    
    private String mRecordingFilename;
    private ImageView mArtistIcon;
    private ImageButton mUpload;
    private ManagedSurfaceView mMixerVideo;

    DorviRaMixVideoRecordingEngine mixerEngine()
    {
    	return (DorviRaMixVideoRecordingEngine) mEngine;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        initialiseViews(R.layout.mixer);

        /* Make sure we are running in the correct orientation */
        int orientation = DorviRaEngine.engine().getScreenOrientation(this);
        // The default is the current orientation, so a missing extra never forces a change. A
        // landscape recording opened in portrait is turned to landscape.
        int requestedOrientation = getIntent().getIntExtra("recording_orientation", DorviRaEngine.engine().getScreenOrientation(this));
        if(orientation != requestedOrientation) 
        	setRequestedOrientation(requestedOrientation);

        Track track = new Track((TrackBean)getIntent().getSerializableExtra("track"));
        mRecordingFilename = getIntent().getStringExtra("recording_name");
        
        // MixSongListener is the only route by which the engine reports playback, upload and
        // song-loaded events back to this screen.
        mEngine = new DorviRaMixVideoRecordingEngine(this,new MixSongListener(),track,true,mRecordingFilename,false);

        // Set up the layout.
        final ViewTreeObserver observer = findViewById(R.id.video_layout).getViewTreeObserver();
        // The layout listener fires on every layout pass. The mViewInitialised guard adds and
        // sizes the surface once, when video_layout has real width and height, and later passes do
        // nothing.
        if(observer.isAlive())
        {
               observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
               {
                    @Override public void onGlobalLayout() 
                    {
                        if(!mViewInitialised)
                        {
                            View layout = findViewById(R.id.video_layout);
                            mixerEngine().videoViews().addView(mMixerVideo);
                            mixerEngine().videoViews().resizeViewToFit(layout.getWidth(),layout.getHeight());
                            mixerEngine().videoViews().setCurrentView(mMixerVideo);
                            mViewInitialised = true;
                        }                           
                    }
               });
        }

        
    }

    @Override
    public void onBackPressed()
    {
           Log.d("DorviRa","Back");
           // Going back opens the recording screen again with the same track info, then drops the
           // take unless it is being uploaded, and closes this screen.
           Intent i = new Intent(getApplicationContext(),  RecordSongActivity.class); 
           i.putExtra("track",mixerEngine().track().info());
           startActivity(i); 
           mixerEngine().deleteRecordedFileIfNotUploading();
           finish();
    }
    
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) 
    {
    	// Only the action bar home item is handled here.
    	int id = item.getItemId();
    	switch(id)
    	{
    	case android.R.id.home:
		    mixerEngine().deleteRecordedFileIfNotUploading();
		    // Home leaves the dropped take for the menu, as an upload does.
		    startActivity(new Intent(this, MenuActivity.class));
		    finish();
    		return(true);
    	}
        
    	// Other items are not reported as consumed.
    	return(false);
    }
    
    @Override
    protected void onStart() 
    {
        super.onStart();
        
        // Play stays disabled until onPlaybackPrepared enables it.
        mPlayButton.setEnabled(false);
        
        mixerEngine().preparePlayback();
        
        // mIsPlaying is not cleared in onStop, so a take that was playing when the screen stopped
        // is toggled on again after preparation is requested.
        if(mIsPlaying)
        	mixerEngine().pressPlayPause();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Progress is saved before release, and preparePlayback in onStart builds playback again
        // after each stop.
        mixerEngine().saveProgress();
        
        mixerEngine().release();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Before the first layout the surface is not yet in the engine's view list, so it is made
        // current again only once it has been added.
        if(mViewInitialised)
        {
            mMixerVideo.setVisibility(View.INVISIBLE);
            mixerEngine().videoViews().setCurrentView(mMixerVideo);
        }

    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void play()
    {
    	// Play and stop both send the same toggle, so each call flips the engine's current state
    	// rather than setting one.
    	mixerEngine().pressPlayPause();
    }

    @Override
    protected void stopPlayback()
    {
    	mixerEngine().pressPlayPause();
    }
    @Override
    protected void setPosition(long positionInMillis)
    {
        mixerEngine().setPosition(positionInMillis);
    }

    // views initialised before the engine is initialised
    @Override
    protected void initialiseViews(int mainView)
    {
        super.initialiseViews(mainView);

        mUpload = (ImageButton) findViewById(R.id.upload_btn);
        mUpload.setAnimation(mZoomAnimation);
        // The upload starts only after OK in a dialog that cannot be cancelled. The engine then
        // calls onUploadPressed, which leaves for the menu.
        mUpload.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) 
            {
				new AlertDialog.Builder(MixRecordedSongActivity.this)
				.setTitle("Processing")
				.setMessage("Your recording is being processed and will be ready in a few minutes. In the meantime, why not try recording something else?")
				.setCancelable(false)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener()
				{
				    public void onClick(DialogInterface dialog, int id) 
				    {
				    	dialog.cancel();
					    // The listener comes from DorviRaApp, not from this activity, which
					    // finishes right after the upload is pressed.
					    mixerEngine().pressUpload(DorviRaApp.uploadListener());
				    }
				})
				.show();
            }
        });
        mMixerVideo = (ManagedSurfaceView)findViewById(R.id.video_view);
        // The surface is kept invisible here, and the engine's video views take it over once
        // layout gives its size.
        mMixerVideo.setVisibility(View.INVISIBLE);
        mArtistIcon = (ImageView)findViewById(R.id.artist_icon_big);

        // Hide track info until the song is loaded
        mSongTitle.setVisibility(View.GONE);
        mArtistName.setVisibility(View.GONE);
        mSingerIcon.setVisibility(View.GONE);
    }

    @Override
    protected void updateTrackInfo(Song song)
    {
        // Undoes the hiding of the title and artist done in initialiseViews, once the engine
        // reports the song as loaded.
        mSongTitle.setVisibility(View.VISIBLE);
        mArtistName.setVisibility(View.VISIBLE);
        mSongTitle.setText(song.songTitle());
        mArtistName.setText(song.artistName());
        mImageManager.DisplayImage(song.coverUrl(), this, mArtistIcon);
    }

    @Override
    protected String actionBarSubtitle()
    {
        return "Mix your song";
    }

    private int normaliseVolume(int volume)
    {
        if (volume > 45)
        {
            volume = 45;
        }
        else if (volume < 0)
        {
            volume = 0;
        }
        return volume;
    }

    private void setProgressText()
    {
        mProgressText.setText(mixerEngine().positionText());
    }

    @Override
    protected void showPlayButton()
	{
        // The active control is shown fully opaque and the other at half alpha.
        mPlayButton.setAlpha(1.0f);
        mStopButton.setAlpha(0.5f);
    }

    @Override
    protected void showStopButton()
    {
        mPlayButton.setAlpha(0.5f);
        mStopButton.setAlpha(1.0f);
    }

        // Listener used to respond to events from the mixer engine
    private class MixSongListener implements DorviRaMixVideoRecordingEngine.VideoMixSongListener
    {       	
        /**
         * The slider's range is the engine's duration, so slider progress and engine position use
         * the same units.
         */
        @Override
        public void onPlaybackPrepared()
        {
            mPlayButton.setEnabled(true);
            mStopButton.setEnabled(false);
            mDurationText.setText(mixerEngine().durationText());
            mProgressSlider.setMax((int)mixerEngine().duration());
            mProgressSlider.setProgress((int)mixerEngine().position());
            setProgressText();
        }

        @Override
        public void onPlaybackStarted()
        {
            mPlayButton.setEnabled(false);
            mStopButton.setEnabled(true);
            mIsPlaying = true;
        }

        /**
         * The completed flag is ignored, and a finished take and a stopped one leave the same
         * state.
         */
        @Override
        public void onPlaybackStopped(boolean completed)
        {
            mPlayButton.setEnabled(true);
            mStopButton.setEnabled(false);
            showPlayButton();
            mIsPlaying = false;
        }

        @Override
        public void onPlaybackError(int what, String errorString)
        {
            Log.e("DorviRa", "ERROR: " + errorString);

            // mIsPlaying is read before onPlaybackStopped clears it. Only when a take was running
            // is one more toggle sent to the engine.
            boolean wasPlaying = mIsPlaying;

            onPlaybackStopped(true);

            if(wasPlaying)
            	mixerEngine().pressPlayPause();
        }

        @Override
        public void onProgress(long position)
        {
            mProgressSlider.setProgress((int)position);
            setProgressText();
        }

		@Override
		public void onVolume(float volumeDb) {
		}

		@Override
		public void onPausePressed() {
	        // Play stays disabled after the press until onPlaybackStopped or onPlaybackStarted
	        // sets the buttons again.
	        showPlayButton();
	        mPlayButton.setEnabled(false);
		}

		@Override
		public void onPlayPressed() {
	        showStopButton();
	        mPlayButton.setEnabled(false);
		}

		@Override
		public void onDownloadingFilesProgress(int percent) {
		}

		@Override
		public void onDownloadingFilesCompleted() {
		}

		@Override
		public void onDownloadingFilesError(Throwable e) {
		}

		@Override
		public void onUploadPressed() 
		{
			// Finishing here leads to onStop, which saves progress and releases the engine.
			Intent i = new Intent(MixRecordedSongActivity.this,  MenuActivity.class); 
	        startActivity(i);  
	        finish();
		}

		@Override
		public void onViewInitialised()
		{
		}

		@Override
		public void onSongLoaded(Song song)
		{
	        updateTrackInfo(song);
		}
    }
    
}
