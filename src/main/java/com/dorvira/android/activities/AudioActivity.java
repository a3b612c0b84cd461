/*
 * Abstract base for audio playback screens that share one set of song, transport and progress
 * views. A subclass calls initialiseViews with its layout id; this binds the views, wires the play
 * and stop buttons to play() and stopPlayback(), sends user drags of the slider to setPosition(),
 * and then sets up the action bar using the subclass's subtitle. The subclass supplies the actual
 * playback, track info and seeking. showPlayButton and showStopButton swap which transport button
 * is visible. They depend on the views bound by initialiseViews, which onCreate here does not
 * call.
 */
package com.dorvira.android.activities;

import android.app.ActionBar;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorvira.android.R;
import com.dorvira.android.model.data.song.Song;
import com.dorvira.android.model.karaoke.base.DorviRaPlaybackEngineBase;
import com.dorvira.android.utils.ImageLoader;

public abstract class AudioActivity extends DorviRaActivity {

	// Audio
	static final int INVALID = -1;
	/**
	 * Milliseconds per second, for converting between positions and seconds.
	 */
	static final int SECOND_IN_MILLIS = 1000;

	protected TextView mSongTitle;
	protected TextView mArtistName;
	
	protected ImageButton mPlayButton;
	protected TextView mPlayButtonLabel;

	protected ImageButton mStopButton;
	
	protected ImageLoader mImageManager;
	
	protected ImageView mSingerIcon;

	protected TextView mProgressText;
	protected TextView mDurationText;

	protected SeekBar mProgressSlider;
	protected boolean mIsPlaying = false;

	protected RelativeLayout mClassicTab;

	protected Animation mZoomAnimation;

	protected DorviRaPlaybackEngineBase mEngine;
	protected boolean mViewInitialised = false;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds no views; subclasses must call initialiseViews before using any view field or the
		// button helpers.
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * mainView is a layout resource id. The title request below must come before setContentView,
	 * since window features cannot be requested after content is set.
	 */
	protected void initialiseViews(int mainView) {
		// remove default title (must happen before the content is set)
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		setContentView(mainView);

		// setup animation
		mZoomAnimation = AnimationUtils.loadAnimation(this, R.anim.zoom_in_out);

		// Setup layout depending on OS
		mClassicTab = (RelativeLayout)findViewById(R.id.instruction);

		// Setup views
		mSongTitle = (TextView) findViewById(R.id.song_title);
		// This and the other lookups need the layout to contain every id used here; a missing id
		// returns null and the later calls on it throw.
		mArtistName = (TextView) findViewById(R.id.artist);

		mSingerIcon = (ImageView) findViewById(R.id.singer_icon);

		mPlayButtonLabel = (TextView)findViewById(R.id.playText);
		mPlayButton = (ImageButton) findViewById(R.id.playback_button);
		// The play button starts its zoom animation as soon as the views are built.
		mPlayButton.startAnimation(mZoomAnimation);
		mPlayButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				play();
			}
		});

		mStopButton = (ImageButton)findViewById(R.id.stop_btn);
		mStopButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				stopPlayback();
			}
		});

		// The view with id "duration" becomes the progress text, and "song_length" becomes the
		// duration text.
		mProgressText = (TextView) findViewById(R.id.duration);
		mDurationText = (TextView) findViewById(R.id.song_length);

		// Setup image manager
		mImageManager = new ImageLoader(this, 3);

		// Setup progress slider
		mProgressSlider = (SeekBar) findViewById(R.id.progress_slider);

		mProgressSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromTouch) {
				// Only user drags seek. Progress changes made in code report fromTouch as false
				// and are ignored, so moving the slider during playback does not feed back into
				// setPosition. The int progress is widened to long.
				if (fromTouch)
					setPosition(progress);
			}
		});
		
        // Runs last because it hides mClassicTab, bound above, and asks the subclass for its
        // subtitle.
        initialiseActionBar();
	}

	protected void initialiseActionBar() {
        // Below Ice Cream Sandwich the classic header stays visible and no action bar is set up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            mClassicTab.setVisibility(View.GONE);
            ActionBar actionBar = getActionBar();
            
            // getActionBar returns null when the window has no action bar, so the setup is skipped
            // in that case.
            if (actionBar != null) {
            	actionBar.setHomeButtonEnabled(true);
            	actionBar.setTitle("Record");
            	actionBar.setSubtitle(actionBarSubtitle());
            	actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.gradient_light_blue));
            }
        }
    }

	
	protected abstract void updateTrackInfo(Song track);
	
	protected abstract void play();

	protected abstract void stopPlayback();
	
	protected abstract void setPosition(long position);
	
	protected abstract String actionBarSubtitle();
	
	/**
	 * Shows the play button and hides stop; the shared label switches between "Play" and "Stop" to
	 * match.
	 */
	protected void showPlayButton() {
		mStopButton.setVisibility(View.GONE);
		mPlayButton.setVisibility(View.VISIBLE);
		mPlayButtonLabel.setText("Play");
	}

	protected void showStopButton() {
		mStopButton.setVisibility(View.VISIBLE);
		mPlayButton.setVisibility(View.GONE);
		mPlayButtonLabel.setText("Stop");
	}

	
}
