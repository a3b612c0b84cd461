/*
 * Shows one recording for listening and sharing: a RecordingBean from the launching intent is
 * wrapped in a Recording and handed to a video-recording playback engine, whose listener callbacks
 * drive the play and stop buttons, the progress slider and the loading dialogs. When the engine
 * reports the uploader, the screen branches: the owner gets a public/private toggle that also
 * enables or greys out sharing, and other logged-in users get a rating bar and follow/unfollow
 * buttons backed by RxJava observables. Sharing goes to Facebook through a FacebookConnector, or
 * to Twitter either directly or through PrepareRequestTokenActivity. onStart prepares playback and
 * takes a screen wake lock, and onStop saves progress, releases the engine and drops the lock, so
 * each restart prepares the engine again.
 */
package com.dorvira.android.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.dorvira.android.R;
import com.dorvira.android.api.DorviRaApi;
import com.dorvira.android.db.controllers.RateBDD;
import com.dorvira.android.db.models.Rate;
import com.dorvira.android.model.data.CommentBean;
import com.dorvira.android.model.data.recording.Recording;
import com.dorvira.android.model.data.recording.RecordingBean;
import com.dorvira.android.model.data.song.Song;
import com.dorvira.android.model.data.user.User;
import com.dorvira.android.model.data.user.UserManager;
import com.dorvira.android.model.karaoke.playback.DorviRaVideoRecordingPlaybackEngine;
import com.dorvira.android.model.view.ManagedSurfaceView;
import com.dorvira.android.utils.DialogUtils;
import com.dorvira.android.utils.FacebookConnector;
import com.dorvira.android.utils.ImageLoader;
import com.dorvira.android.utils.SessionEvents;
import com.dorvira.android.utils.ShareUtils;
import com.dorvira.android.utils.TwitterUtils;

import java.io.IOException;
import java.net.MalformedURLException;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * 
 * Uses onGlobalLayout in onCreate to initialise the video surface
 * Must consider how this interacts with the state saving
 *
 */

public class ShareRecordingActivity extends DorviRaActivity {

	/**
	 * Result code given to setResult when the user leaves through the home image or the action bar
	 * home item, so the caller receives 10.
	 */
	private final static int FINISH_RESULT = 10;
	/**
	 * The single permission the FacebookConnector built in onCreate asks for.
	 */
	private static final String FACEBOOK_PERMISSION = "publish_stream";

	private TextView mCurrentTime;
	private TextView mDuration;
	private TextView mSongTitle;
	private TextView mUserName;
	private EditText mUserReview;
	private ImageButton mPlayButton;
	private ImageButton mStopButton;
	private Button mFollow, mUnfollow, shareButtonFB, shareButtonTwitter;
	private Button mMakePublic;
	private Button mMakePrivate;
	private RelativeLayout classicTab;

	private TextView mPlayButtonLabel;
	private SeekBar mProgressSlider;

	private ManagedSurfaceView mVideoView;
	private ImageLoader mImageManager;
	private ImageView mUserAvatar;
	private RatingBar mRatingBar;
	private ImageView artistIcon;

	/**
	 * Set by onPlaybackStarted and cleared by onPlaybackStopped; onPlaybackError reads it to
	 * decide whether to start playback again.
	 */
	private boolean mIsPlaying;
	/**
	 * Becomes true once the global layout listener has attached and sized the video view; onResume
	 * only hands the view back to the engine after that.
	 */
	private boolean mViewInitialised = false;

	private LinearLayout mPublicLayout;

	private DorviRaVideoRecordingPlaybackEngine mEngine;

	// Facebook
	private FacebookConnector facebookConnector;

	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there;
	 * the logout thread started in onCreate sends it one empty message when it finishes.
	 */
	private Handler fbHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			facebookConnector.initHandler();
		}

	};

	/**
	 * Static, but reassigned in every onCreate; twitterButtonAction reads its
	 * "twitter_authenticated" flag to choose between tweeting and authorising.
	 */
	private static SharedPreferences modulePrefs;
	private SharedPreferences mPrefs;

	/**
	 * Lets postMessageInThread show its success toast on the main thread, because the toast cannot
	 * be shown from the worker thread that posts to Facebook.
	 */
	private final Handler mFacebookHandler = new Handler();
	final Runnable mUpdateFacebookNotification = new Runnable() {
		public void run() {
			Toast.makeText(getBaseContext(), "Facebook updated!",
					Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * Carries the "Tweet sent!" toast from TwitterTask.doInBackground, which runs off the main
	 * thread, back to the main thread.
	 */
	private final Handler mTwitterHandler = new Handler();
	final Runnable mUpdateTwitterNotification = new Runnable() {
		public void run() {
			Toast.makeText(getBaseContext(), "Tweet sent!", Toast.LENGTH_LONG)
					.show();
		}
	};

	// TODO:refactoring below, this should be a mapped set of functions
	private boolean isAuthenticatedToTwitter = false;

	/**
	 * Runs on the main thread after run() has stored the Twitter status in
	 * isAuthenticatedToTwitter, so the flag is already current here.
	 */
	private Handler handlerLoadingTwitter = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// The link has the same shape as in twitterButtonAction: the recording id followed by
			// "?source=tw-android".
			String twitterMsg = "Listen to " + mEngine.recording().userName()
					+ "'s recording of " + mEngine.recording().songTitle()
					+ " on Karaoke by DorviRa at "
					+ "https://www.karaoke-share.example/recordings/" + mEngine.recording().id()
					+ "?source=tw-android";

			// An authenticated user tweets at once through TwitterTask; otherwise the message is
			// carried as the "tweet_msg" extra to PrepareRequestTokenActivity.
			if (isAuthenticatedToTwitter) {
				// Sending the TWEET
				TwitterTask task = new TwitterTask(twitterMsg);
				task.execute();

			} else {
				// Going to Twitter authentication page

				Intent i = new Intent(getApplicationContext(),
						PrepareRequestTokenActivity.class);

				/* Passing the TWEET message to the next activity */
				i.putExtra("tweet_msg", twitterMsg);

				startActivity(i);
			}

		}

	};

	/**
	 * Set to true by both share-app entry points so onActivityResult sends the next result to
	 * ShareUtils instead of the Facebook connector; onActivityResult resets it.
	 */
	private boolean isSharingApp = false;

	private PowerManager pm;
	/**
	 * Bright-screen wake lock that keeps the display on during playback; each acquire in onStart
	 * is paired with a release in onStop.
	 */
	private PowerManager.WakeLock wl;

	/**
	 * Order matters here: the window feature is requested before setContentView, the views are
	 * bound before the engine is built, and the engine exists before the layout listener can use
	 * it; the "Loading..." dialog shown last stays up until playback is prepared or the activity
	 * stops.
	 */
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Below ICS the title bar is removed because the layout's own tab bar takes its place;
		// Android only accepts requestWindowFeature before setContentView.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		// The bright-screen wake lock is held while the activity is started: acquired in onStart
		// and released in onStop.
		wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "Not releasing");

		setContentView(R.layout.upload_review);

		// Preferences file that holds the Twitter authentication flag read by twitterButtonAction.
		modulePrefs = getSharedPreferences("dorvira_module", MODE_PRIVATE);

		ImageView homeBut = (ImageView) findViewById(R.id.home);
		homeBut.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				/* returning to the previous activity */
				ShareRecordingActivity.this.setResult(
						ShareRecordingActivity.FINISH_RESULT, null);
				ShareRecordingActivity.this.finish();
			}
		});
		
		// button that allows sharing the app from this screen
		final ImageView tabBarShareButton = (ImageView) findViewById(R.id.share_app);
		tabBarShareButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				isSharingApp = true; // informing the easy fb and twitter modules that we are sharing the app and not the recording

				DialogUtils.showShareChoiceDialog(ShareRecordingActivity.this);

			}
		});

		ImageView helpButton = (ImageView) findViewById(R.id.help);
		helpButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ShareRecordingActivity.this,
						AboutActivity.class);
				/* Bundle used to specify the type of help i.e: Forum? Main? */
				Bundle bundle = new Bundle();
				bundle.putString("mode",
						"HelpAuditionRecording");
				intent.putExtras(bundle);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_up,
						R.anim.slide_out_up);
			}
		});

		mFollow = (Button) findViewById(R.id.follow);
		mFollow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The button stays disabled while the follow request runs, so repeated taps cannot
				// send duplicate requests; onCompleted and onError enable it again.
				mFollow.setEnabled(false);
				if (UserManager.isUserLoggedIn()) {
					UserManager
							.loggedInUser()
							.followUser(mEngine.recording().user())
							.observeOn(AndroidSchedulers.mainThread())
							.subscribe(new Observer<Boolean>() {
								@Override
								public void onCompleted() {
									mFollow.setEnabled(true);
								}

								@Override
								public void onError(Throwable throwable) {
									mFollow.setEnabled(true);
								}

								@Override
								public void onNext(Boolean aBoolean) {
									// followUser emits true when the follow succeeded, and only
									// then are the buttons swapped; a false value leaves the
									// screen as it was.
									if (aBoolean) {
										mUnfollow.setVisibility(View.VISIBLE);
										mUnfollow.setEnabled(true);
										mFollow.setVisibility(View.INVISIBLE);
									}
								}
							});
				}
			}
		});

		mUnfollow = (Button) findViewById(R.id.unfollow);
		mUnfollow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Disabled for the same reason as the follow button, and enabled again by either
				// terminal callback.
				mUnfollow.setEnabled(false);
				if (UserManager.isUserLoggedIn()) {
					UserManager
							.loggedInUser()
							.unfollowUser(mEngine.recording().user())
							.observeOn(AndroidSchedulers.mainThread())
							.subscribe(new Observer<Boolean>() {
								@Override
								public void onCompleted() {
									mUnfollow.setEnabled(true);
								}

								@Override
								public void onError(Throwable throwable) {
									mUnfollow.setEnabled(true);
								}

								@Override
								public void onNext(Boolean aBoolean) {
									// unfollowUser reports success with false: no longer
									// following.
									if (!aBoolean) {
										mFollow.setVisibility(View.VISIBLE);
										mFollow.setEnabled(true);
										mUnfollow.setVisibility(View.INVISIBLE);
									}
								}
							});
				}
			}
		});

		shareButtonFB = (Button) findViewById(R.id.share_but_fb);
		shareButtonTwitter = (Button) findViewById(R.id.share_but_twitter);

		shareButtonFB.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				facebookButtonAction();
			}
		});

		shareButtonTwitter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				twitterButtonAction();
			}
		});

		// The recording arrives serialized under the "recording_obj" extra; everything else on the
		// screen is derived from it and from the engine built below.
		Intent intent = getIntent();
		Recording recording = new Recording(
				(RecordingBean) intent.getSerializableExtra("recording_obj"));

		if (recording != null) {
			mSongTitle = (TextView) findViewById(R.id.song_name);
			mUserName = (TextView) findViewById(R.id.artist_name);
			artistIcon = (ImageView) findViewById(R.id.artist_avatar);
			mUserAvatar = (ImageView) findViewById(R.id.user_avatar);
			mImageManager = new ImageLoader(this, 1);
			mSongTitle.setText(recording.songTitle() + " - As by "
					+ recording.songArtist());
			mUserName.setText(recording.userName());
			mImageManager.DisplayImage(recording.songCoverUrl(), this,
					artistIcon);
		}

		// Only the first word of the user name is used, so "Ana Lee" gives "Follow Ana" and
		// "Unfollow Ana".
		mFollow.setText("Follow " + recording.userName().split(" ")[0]);
		mUnfollow.setText("Unfollow "
				+ recording.userName().split(" ")[0]);

		TextView title = (TextView) findViewById(R.id.header_title);
		title.setText("Listen");
		TextView subtitle = (TextView) findViewById(R.id.header_subtitle);
		subtitle.setText("Share This Song");

		// Preferences file "dorvira_app", the same file RatingTask writes its "refresh" flag to.
		mPrefs = getSharedPreferences("dorvira_app", MODE_PRIVATE);

		// The connector is built here, so the Facebook button and onActivityResult always find it;
		// the user is always logged out of Facebook first, on a worker thread. The empty message
		// then runs initHandler on the main thread through fbHandler.
		facebookConnector = new FacebookConnector(
				getString(R.string.facebookAppId),
				ShareRecordingActivity.this, getApplicationContext(),
				new String[] { FACEBOOK_PERMISSION });
		// The Facebook logout does network I/O, so it runs on its own thread and not on the main
		// thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				/** Logging the user out from FB regardless the status of the session */
				try {
					facebookConnector.getFacebook().logout(
							getApplicationContext());
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Sent whether or not logout threw, so initHandler runs in both cases.
				fbHandler.sendEmptyMessage(0);
			}
		}).start();

		mPlayButton = (ImageButton) findViewById(R.id.playback_button);
		mStopButton = (ImageButton) findViewById(R.id.stop_btn);
		mDuration = (TextView) findViewById(R.id.song_length);
		mCurrentTime = (TextView) findViewById(R.id.duration);
		mProgressSlider = (SeekBar) findViewById(R.id.progress_slider);
		// The slider uses the engine's position units: onPlaybackPrepared sets its maximum to the
		// duration and onProgress moves it.
		mProgressSlider
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Only a drag by the user seeks; progress set from onProgress also fires
						// this callback, and without the guard it would seek the engine to the
						// position it had just reported.
						if (fromUser) {
							mEngine.setPosition(progress);
						}
					}
				});

		mUserReview = (EditText) findViewById(R.id.share_msg);
		mUserReview.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The video is removed from the layout while the user types the review;
				// dispatchTouchEvent brings it back when the keyboard is dismissed.
				mVideoView.setVisibility(View.GONE);
				return false;
			}
		});

		mRatingBar = (RatingBar) findViewById(R.id.rate);
		mPlayButtonLabel = (TextView) findViewById(R.id.playText);

		mVideoView = (ManagedSurfaceView) findViewById(R.id.video_view);

		// Play and stop both call pressPlayPause, which toggles the engine; onPlayPressed and
		// onPausePressed then swap which of the two buttons is shown.
		mPlayButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mEngine.pressPlayPause();
			}
		});

		mStopButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mEngine.pressPlayPause();
			}
		});

		// Default preferences that run() and TwitterTask pass to TwitterUtils for the stored
		// Twitter credentials.
		twitterPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		classicTab = (RelativeLayout) findViewById(R.id.instruction);

		// From ICS on, the real action bar replaces the classic tab bar from the layout, and the
		// home button it enables is handled in onOptionsItemSelected.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			classicTab.setVisibility(View.GONE);
			ActionBar actionBar = getActionBar();
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle("Record");
			actionBar.setSubtitle("Share your song");
			actionBar.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.gradient_light_blue));
		}

		mPublicLayout = (LinearLayout) findViewById(R.id.toggleLayout);
		mMakePublic = (Button) findViewById(R.id.toggleYes);
		mMakePrivate = (Button) findViewById(R.id.toggleNo);

		// Rating, privacy toggle and follow buttons stay hidden until onUserLoaded knows whether
		// the viewer owns the recording.
		mRatingBar.setVisibility(View.GONE);
		mPublicLayout.setVisibility(View.GONE);
		mUnfollow.setVisibility(View.INVISIBLE);
		mFollow.setVisibility(View.INVISIBLE);

		// The engine takes the recording and the listener; from here on the activity reads the
		// recording through mEngine.recording().
		mEngine = new DorviRaVideoRecordingPlaybackEngine(this,
				new PlaybackListener(), recording, true);

		// A video recording keeps its view INVISIBLE, so it still takes part in layout and gets a
		// size for the listener below; an audio-only recording removes it with GONE.
		if (mEngine.recording().hasVideo()) {
			mVideoView.setVisibility(View.INVISIBLE);
		} else {
			mVideoView.setVisibility(View.GONE);
		}

		final ViewTreeObserver viewTreeObserver = findViewById(R.id.mainLayout)
				.getViewTreeObserver();

		/*
		 * Attaches and sizes the video view once the layout has been
		 * measured.
		 */
		if (viewTreeObserver.isAlive()) {
			// The listener stays registered and fires on every layout pass, and mViewInitialised
			// makes the attach happen once. The view is sized to two thirds of its parent using
			// integer division, so a 900 by 600 parent gives 600 by 400 and a 1000-wide parent
			// gives 333 * 2 = 666.
			viewTreeObserver
					.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							if (!mViewInitialised
									&& mEngine.recording().hasVideo()) {
								mEngine.videoViews().addView(mVideoView);
								View parent = (View) mVideoView.getParent();
								mEngine.videoViews().resizeViewToFit(
										parent.getWidth() / 3 * 2,
										parent.getHeight() / 3 * 2);
								mEngine.videoViews().setCurrentView(mVideoView);
								mViewInitialised = true;
							}
						}
					});
		}

		// Hidden by onPlaybackPrepared, onPlaybackStarted or onStop, whichever comes first.
		showProgressDialog("Loading...");
	}

	protected void onResume() {
		super.onResume();
		// After a pause the video surface is set INVISIBLE and given to the engine again as its
		// current view; before the first layout pass nothing has been attached, so nothing is
		// done.
		if (mViewInitialised) {
			mVideoView.setVisibility(View.INVISIBLE);
			mEngine.videoViews().setCurrentView(mVideoView);
		}
	}

	protected void onPause() {
		super.onPause();
	}

	/**
	 * onCreateOptionsMenu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// For devices having an API level that's lower than ICS
		// onCreateOptionsMenu will not be inflated since classic action bar
		// is implemented via the XML layout files
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// Returning false shows no menu, since the classic tab bar in the layout already
			// offers home, help and share.
			return false;
		} else {
			// Click on the Options button or menu icon
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.general_menu, menu);
			return true;
		}
	}

	/**
	 * onOptionsItemSelected
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Stays true for the three items handled here; any other item is passed to the superclass,
		// which supplies the result.
		boolean result = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			/* returning to the previous activity */
			ShareRecordingActivity.this.setResult(
					ShareRecordingActivity.FINISH_RESULT, null);
			ShareRecordingActivity.this.finish();

			break;

		case R.id.menu_help:
			Intent intent = new Intent(this, AboutActivity.class);
			/* Bundle used to specify the type of help i.e: Forum? Main? */
			Bundle bundle = new Bundle();
			bundle.putString("mode", "HelpAuditionRecording");
			intent.putExtras(bundle);
			startActivity(intent);
			this.overridePendingTransition(R.anim.right_to_left2,
					R.anim.left_to_right2);
			break;
		case R.id.menu_share: {
			// Same routing as the tab bar share button: the flag tells onActivityResult that the
			// next result belongs to the app-sharing flow.
			isSharingApp = true;
			DialogUtils.showShareChoiceDialog(this);
		}
			break;
		default: 
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/* Method to send a TWEET when clicking on twitter button */
	public void twitterButtonAction() {

		// For user "Ana", song "Hello" and recording id 42, the message reads "Listen to Ana's
		// recording of Hello on Karaoke by DorviRa at" followed by the recordings link ending in
		// 42?source=tw-android.
		String twitterMsg = "Listen to "
				+ mEngine.recording().userName()
				+ "'s recording of "
				+ mEngine.recording().songTitle()
				+ " on Karaoke by DorviRa at "
				+ "https://www.karaoke-share.example/recordings/" + mEngine.recording().id() + "?source=tw-android";

		/* Case user is already authenticated to Twitter */
		if (modulePrefs.getBoolean("twitter_authenticated",
				false)) {

			new TwitterTask(twitterMsg).execute();

		}
		/* Case user is not authenticated */
		else {

			Intent i = new Intent(getApplicationContext(),
					PrepareRequestTokenActivity.class);

			/* Passing the TWEET message to the next activity */
			i.putExtra("tweet_msg", twitterMsg);

			startActivity(i);
		}
	}

	/* Method to post in Facebook when clicking on button */
	public void facebookButtonAction() {
		// The text typed in the review box becomes the Facebook message; an empty box still posts,
		// with an empty message.
		String msg = mUserReview.getText().toString();
		postToWall(msg);
	}

	/**
	 * Default preferences passed to TwitterUtils, assigned in onCreate.
	 */
	private SharedPreferences twitterPrefs;

	/*
	 * All callbacks are in onActivityResult.
	 * 
	 * Only one will succeed.
	 */
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		// Both the recording share and the app share can start activities that return here, so
		// isSharingApp decides which handler receives the result.
		if (isSharingApp == false) {
			facebookConnector.getFacebook().authorizeCallback(requestCode,
					resultCode, data);
		} else {
			// We are sharing the app
			isSharingApp = false;
			// A result without data is dropped, but the flag has already been reset, so the next
			// result goes to the connector again.
			if (data != null) {
				ShareUtils.facebookCallback(requestCode, resultCode, data);

			}
		}
	}

	/**
	 * Post on the users wall
	 * 
	 * @param message
	 */
	private void postToWall(final String message) {

		// Builds the feed-post fields: description, link, name, caption, optional picture and the
		// user's message.
		final Bundle params = new Bundle();

		/* TODO: refactor below for privacy and link structure */
		if (UserManager.isUserLoggedIn()
				&& UserManager.loggedInUser().name()
						.equals(mEngine.recording().userName())) {
			// The wording is first person only when the logged-in user's name equals the
			// recording's user name; the comparison is by name, not by id.
			params.putString("description", "Listen to my recording of "
					+ mEngine.recording().songTitle() + " on Karaoke by DorviRa.");// 1
																// sentence
																// for
																// description
		} else {
			params.putString("description", "Listen to "
					+ mEngine.recording().userName()
					+ "'s recording of " + mEngine.recording().songTitle()
					+ " on Karaoke by DorviRa.");// 1 sentence for description
		}

		// Same link as the tweet, but with the fb-android source, e.g. recording 42 ends in
		// recordings/42?source=fb-android.
		params.putString(
				"link",
				"https://www.karaoke-share.example/recordings/" + mEngine.recording().id()
						+ "?source=fb-android");

		params.putString(
				"name",
				mEngine.recording().songTitle()
						+ " by " + mEngine.recording().userName());

		params.putString("caption",
				"Originally by " + mEngine.recording().songArtist());

		// The cover picture is added only when the recording has a track with a song; otherwise
		// the post has no picture field.
		if (mEngine.recording().track() != null
				&& mEngine.recording().track().song() != null) {
			params.putString("picture", mEngine.recording().track().song().coverUrl());
		}

		params.putString("message", message);

		// With a valid session the post goes out at once. Otherwise a listener is registered with
		// SessionEvents before login starts, so a successful login posts the same params; a failed
		// login posts nothing.
		if (facebookConnector.getFacebook().isSessionValid()) {
			postMessageInThread(params);
		} else {
			SessionEvents.AuthListener listener = new SessionEvents.AuthListener() {

				@Override
				public void onAuthSucceed() {
					postMessageInThread(params);

				}

				@Override
				public void onAuthFail(String error) {

				}
			};
			SessionEvents.addAuthListener(listener);
			facebookConnector.login();
		}
	}

	/**
	 * Post the message in the thread
	 * 
	 * @param msg
	 */
	private void postMessageInThread(final Bundle msg) {
		// postMessageOnWall does network I/O, so it runs on a new thread. Any exception is only
		// logged, and the success toast is posted to the main thread only after the call returns
		// normally.
		Thread t = new Thread() {
			public void run() {
				try {
					facebookConnector.postMessageOnWall(msg);
					mFacebookHandler.post(mUpdateFacebookNotification);
				} catch (Exception e) {
					Log.e("DorviRa", "Error sending Facebook message",
							e);
				}

			}
		};
		t.start();
	}

	/* For TWEET Integration */
	public void run() {
		// Reads the Twitter status and hands the decision to handlerLoadingTwitter, so the tweet
		// or the authorisation screen starts on the main thread even when this runs on another
		// thread.
		isAuthenticatedToTwitter = TwitterUtils
				.isAuthenticated(twitterPrefs);
		handlerLoadingTwitter.sendEmptyMessage(0);
	}

	/**
	 * Runs on each start, including after onStop released the engine, so playback is prepared
	 * again every time; the wake lock taken here is released in onStop.
	 */
	@Override
	public void onStart() {
		super.onStart();
		mEngine.preparePlayback();
		wl.acquire();
		FlurryAgent
				.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	/**
	 * Progress is saved before the engine is released, so the position is read while the engine
	 * still exists; the wake lock acquired in onStart is released last.
	 */
	@Override
	public void onStop() {
		FlurryAgent.onEndSession(this);
		super.onStop();
		mEngine.saveProgress();
		mEngine.release();
		hideAndDestroyProgressDialog();
		wl.release();
	}

	@Override
	protected final void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Shows play and hides stop; called when playback completes or pause is pressed.
	 */
	private void showPlayButton() {
		mStopButton.setVisibility(View.GONE);
		mPlayButton.setVisibility(View.VISIBLE);
		mPlayButtonLabel.setText("Play");
	}

	/**
	 * Shows stop and hides play; called when play is pressed.
	 */
	private void showStopButton() {
		mStopButton.setVisibility(View.VISIBLE);
		mPlayButton.setVisibility(View.GONE);
		mPlayButtonLabel.setText("Stop");
	}

	/**
	 * The current-time label shows the engine's own formatted position text.
	 */
	private void setProgressText() {
		mCurrentTime.setText(mEngine.positionText());
	}

	// hides keyboard when touching outside the edittext
	public boolean dispatchTouchEvent(MotionEvent event) {

		// The focused view is read before dispatch because the touch itself can change focus. A
		// raw screen X is turned into the parent's coordinates as rawX + left - screenX; with left
		// 20, screen X 50 and rawX 40, x is 10, which is below left 20, so a release there counts
		// as outside and hides the keyboard.
		View v = getCurrentFocus();
		boolean ret = super.dispatchTouchEvent(event);

		if (v instanceof EditText) {
			View w = getCurrentFocus();
			int scrcoords[] = new int[2];
			w.getLocationOnScreen(scrcoords);
			float x = event.getRawX() + w.getLeft() - scrcoords[0];
			float y = event.getRawY() + w.getTop() - scrcoords[1];

			if (event.getAction() == MotionEvent.ACTION_UP
					&& (x < w.getLeft() || x >= w.getRight() || y < w.getTop() || y > w
							.getBottom())) {

				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getWindow().getCurrentFocus()
						.getWindowToken(), 0);
				// hides video once keyboard is hidden, to prevent video from
				// appearing when clicking in the edit text
				mVideoView.setVisibility(View.INVISIBLE);
				mEngine.videoViews().setCurrentView(mVideoView);
			}
		}
		return ret;
	}

	/**
	 * Engine callbacks that keep the screen in step with playback and load the uploader's details;
	 * the comment, song and volume callbacks do nothing on this screen.
	 */
	private class PlaybackListener implements
			DorviRaVideoRecordingPlaybackEngine.VideoRecordingPlaybackListener {

		@Override
		public void onNextComment(CommentBean comment) {
		}

		@Override
		public void onCommentsCompleted() {
		}

		@Override
		public void onSongLoaded(Song song) {
		}

		@Override
		public void onUserLoaded(User user) {
			// The name shown at start from the recording is replaced with the loaded user's name,
			// and the avatar is loaded into mUserAvatar.
			mUserName.setText(user.name());
			mImageManager.DisplayImage(user.avatarUrl(),
					ShareRecordingActivity.this, mUserAvatar);
			if (UserManager.isUserLoggedIn()) {
				// Ownership is decided by comparing user ids; a viewer who is not logged in gets
				// neither the toggle nor the rating and follow controls.
				if (mEngine.recording().user().id() == UserManager
						.loggedInUser().id()) {
					mPublicLayout.setVisibility(View.VISIBLE);
					// Sharing controls are enabled and fully opaque only for a public recording; a
					// private one greys them to half alpha and disables them.
					if (mEngine.recording().isPublic()) {
						mMakePublic.setVisibility(View.VISIBLE);
						mMakePrivate.setVisibility(View.GONE);
						shareButtonFB.setEnabled(true);
						shareButtonFB.setAlpha(1);
						shareButtonTwitter.setEnabled(true);
						shareButtonTwitter.setAlpha(1);
						mUserReview.setEnabled(true);
						mUserReview.setAlpha(1);
					} else {
						mMakePublic.setVisibility(View.GONE);
						mMakePrivate.setVisibility(View.VISIBLE);
						mUserReview.setEnabled(false);
						shareButtonFB.setEnabled(false);
						mUserReview.setAlpha((float) 0.5);
						shareButtonFB.setAlpha((float) 0.5);
						shareButtonTwitter.setEnabled(false);
						shareButtonTwitter.setAlpha((float) 0.5);
					}
					mPublicLayout.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Whether mMakePrivate is visible is the toggle's state. The controls
							// change before the request is sent, and PublicTask only reports the
							// outcome by toast.
							if (mMakePrivate.getVisibility() == View.GONE) {
								mMakePrivate.setVisibility(View.VISIBLE);
								mMakePublic.setVisibility(View.GONE);
								mUserReview.setEnabled(false);
								shareButtonFB.setEnabled(false);
								mUserReview.setAlpha((float) 0.5);
								shareButtonFB.setAlpha((float) 0.5);
								shareButtonTwitter.setEnabled(false);
								shareButtonTwitter.setAlpha((float) 0.5);
								PublicTask task = new PublicTask(false);
								task.execute();
							} else {
								mMakePublic.setVisibility(View.VISIBLE);
								mMakePrivate.setVisibility(View.GONE);
								shareButtonFB.setEnabled(true);
								shareButtonFB.setAlpha(1);
								shareButtonTwitter.setEnabled(true);
								shareButtonTwitter.setAlpha(1);
								mUserReview.setEnabled(true);
								mUserReview.setAlpha(1);
								PublicTask task = new PublicTask(true);
								task.execute();
							}
						}

					});
				} else {
					mRatingBar.setVisibility(View.VISIBLE);
					// One-element array so the anonymous observer can change the flag, since a
					// captured local must be effectively final.
					final boolean[] found = { false };

					// The following list is fetched on the io scheduler and every callback is
					// delivered on the main thread, so the observer can touch views.
					UserManager.loggedInUser()
							.fetchFollowing(true)
							.observeOn(AndroidSchedulers.mainThread())
							.subscribeOn(Schedulers.io())
							.subscribe(
									new Observer<User>() {
										@Override
										public void onCompleted() {
											// Follow is shown only after the whole list has been
											// seen without a match, so a followed uploader never
											// shows it.
											if (!found[0]) {
												mFollow.setVisibility(View.VISIBLE);
											}
										}

										@Override
										public void onError(Throwable throwable) {
										}

										@Override
										public void onNext(User user) {
											// Once a match is found later users are skipped, so
											// unfollow is shown at most once.
											if (!found[0]) {
												if (mEngine.recording()
														.userId() == user.id()) {
													mUnfollow.setVisibility(View.VISIBLE);
													found[0] = true;
												}
											}
										}
									});

					// The recording's rating is held as a string and parsed, e.g. "3.5" shows
					// three and a half stars.
					mRatingBar.setRating(Float.parseFloat(mEngine.recording()
							.rating()));
					mRatingBar.setEnabled(true);
					// The listener is attached after setRating, so the initial value does not
					// start a RatingTask; every later change does.
					mRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

						@Override
						public void onRatingChanged(RatingBar ratingBar,
								float rating, boolean fromUser) {
							new RatingTask(rating).execute();

							Log.e("DorviRa", "RATE " + rating);
						}
					});
				}
			}
		}

		@Override
		public void onAbuseReported(boolean success, long commentId) {
		}

		@Override
		public void onCommentDeleted(boolean success, long commentId) {
		}

		@Override
		public void onRecordingRated(boolean success, int rating) {

		}

		@Override
		public void onCommentPosted(boolean success, String comment) {

		}

		/**
		 * The slider's maximum and position are cast from the engine's long values to int, in the
		 * same units setPosition receives back, and the loading dialog is closed.
		 */
		@Override
		public void onPlaybackPrepared() {
			mPlayButton.setEnabled(true);
			mDuration.setText(mEngine.durationText());
			mProgressSlider.setMax((int) mEngine.duration());
			mProgressSlider.setProgress((int) mEngine.position());
			setProgressText();
			hideAndDestroyProgressDialog();
		}

		@Override
		public void onPlaybackStarted() {
			mPlayButton.setEnabled(true);
			mIsPlaying = true;
			hideAndDestroyProgressDialog();
		}

		@Override
		public void onPlaybackStopped(boolean completed) {
			// Play is enabled again whatever the reason for stopping; only a completed run resets
			// the buttons and reports the play to the server.
			mPlayButton.setEnabled(true);
			mIsPlaying = false;
			if (completed) {
				showPlayButton();
				// notifyPlay is subscribed only to start it; its results and errors are ignored.
				mEngine.recording()
						.notifyPlay()
						.subscribe(new Observer() {
							@Override
							public void onCompleted() {
							}

							@Override
							public void onError(Throwable throwable) {
							}

							@Override
							public void onNext(Object o) {
							}
						});
			}
		}

		@Override
		public void onProgress(long pos) {
			mProgressSlider.setProgress((int) pos);
			setProgressText();
		}

		@Override
		public void onVolume(float value) {
		}

		@Override
		public void onPlaybackError(int errorCode, String error) {
			Log.e("DorviRa", "ERROR: " + error);
			// Read before onPlaybackStopped, which clears mIsPlaying; it then decides whether
			// pressPlayPause starts playback again after the error.
			boolean wasPlaying = mIsPlaying;
			onPlaybackStopped(true);
			if (wasPlaying) {
				mEngine.pressPlayPause();
			}
		}

		@Override
		public void onPausePressed() {
			showPlayButton();
			// Play stays disabled until the engine reports that playback has stopped or started.
			mPlayButton.setEnabled(false);
		}

		@Override
		public void onPlayPressed() {
			showStopButton();
			mPlayButton.setEnabled(false);
			// Only a streamed recording shows "Buffering...", which onPlaybackStarted closes.
			if (mEngine.isStreaming()) {
				showProgressDialog("Buffering...");
			}
		}

		@Override
		public void onDownloadingFilesProgress(int progress) {
			// The dialog is created once, on the first progress report, with a maximum of 100;
			// later reports only move it. Cancelling it closes the screen.
			if (!isFinishing()) {
				if (!progressDialogIsShowing()) {
					showProgressDialog(
							"There is not enough bandwidth to stream this recording; "
									+ "please wait for the file to download...",
							100, new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									ShareRecordingActivity.this.finish();
								}
							});
				}

				setProgressDialogProgress(progress);
			}
		}

		@Override
		public void onDownloadingFilesCompleted() {
			hideAndDestroyProgressDialog();
		}

		@Override
		public void onDownloadingFilesError(Throwable e) {
			// Nothing is shown when the activity is already finishing. Cancelling the alert closes
			// the screen, and the download progress dialog is closed as well.
			if (!isFinishing()) {
				new AlertDialog.Builder(ShareRecordingActivity.this)
						.setMessage(
								"The file cannot be found")
						.setTitle(
								"Error Downloading User Recording")
						.setCancelable(true)
						.setOnCancelListener(
								new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(
											DialogInterface dialogInterface) {
										ShareRecordingActivity.this.finish();
									}
								}).show();
				hideAndDestroyProgressDialog();
			}
		}

		@Override
		public void onViewInitialised() {

		}
	}

	/**
	 * Records a rating in two places: the local rate table in onPreExecute, the server in
	 * doInBackground, and a "refresh" flag in onPostExecute, which also closes the database opened
	 * in onPreExecute.
	 */
	private class RatingTask extends AsyncTask<Void, Void, Void> {

		private float rating;
		private RateBDD rateBdd;

		public RatingTask(float rate) {
			// Kept as a float for the server call; the local row stores it cast to int, so 3.5
			// becomes 3.
			this.rating = rate;
		}

		@Override
		protected void onPostExecute(Void result) {
			SharedPreferences prefs = getSharedPreferences(
					"dorvira_app", MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			// Sets the "refresh" flag in the dorvira_app preferences after the rating has been
			// sent.
			edit.putBoolean("refresh", true);
			edit.commit();
			rateBdd.close();
		}

		@Override
		protected void onPreExecute() {
			// The local rate row is written on the UI thread before the network call: one row per
			// recording and rater, inserted when missing and updated otherwise. Ids and the rate
			// are cast to int.
			rateBdd = new RateBDD(ShareRecordingActivity.this);
			rateBdd.open();
			int raterId = (int) UserManager.loggedInUser().id();
			Rate rateToInsertOrUpdate = rateBdd
					.getRateByTrackIdAndUserId((int) mEngine.recording().id(), raterId);
			if (rateToInsertOrUpdate == null) {
				rateToInsertOrUpdate = new Rate();
				rateToInsertOrUpdate.setUserId(raterId);
				rateToInsertOrUpdate.setTrackId((int) mEngine.recording().id());
				rateToInsertOrUpdate.setRate((int) rating);
				rateBdd.insertRate(rateToInsertOrUpdate);
			} else {
				rateToInsertOrUpdate.setRate((int) rating);
				rateBdd.updateRate(rateToInsertOrUpdate);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the main thread; the server receives the float rating and the recording id.
			DorviRaApi.rateRecording(ShareRecordingActivity.this,
					mEngine.recording().id(), rating);
			return null;
		}
	}

	/**
	 * Follows or unfollows the recording's user through the API: the "post" method follows and any
	 * other value unfollows; onPostExecute reads the HTTP status to update the buttons.
	 */
	private class FollowTask extends AsyncTask<Void, Void, Void> {

		private String method;
		/**
		 * statusCode stays -1 until the request in doInBackground returns.
		 */
		private int statusCode = -1;

		public FollowTask(String submittedMethod) {
			this.method = submittedMethod;
		}

		@Override
		protected void onPostExecute(Void result) {
			// A 200 status is treated as a finished unfollow and 201 as a finished follow; any
			// other code, including -1 when no status was set, shows an error toast and logs the
			// code.
			if (statusCode == 200) {
				mFollow.setVisibility(View.VISIBLE);
				mUnfollow.setVisibility(View.GONE);
				Toast.makeText(
						getBaseContext(),
						"You are now unfollowing "
								+ mEngine.recording().userName()
										.split(" ")[0],
						Toast.LENGTH_SHORT).show();
			} else if (statusCode == 201) {
				mFollow.setVisibility(View.GONE);
				mUnfollow.setVisibility(View.VISIBLE);
				Toast.makeText(
						getBaseContext(),
						"You are now following "
								+ mEngine.recording().userName()
										.split(" ")[0],
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getBaseContext(), "Something BAAAD happened ",
						Toast.LENGTH_LONG).show();

				Log.d("Following Error", String.valueOf(statusCode));
			}
		}

		@Override
		protected Void doInBackground(Void... voids) {
			if (method == "post") {
				// The user id is formatted as a decimal string, e.g. 42 becomes "42".
				this.statusCode = DorviRaApi.follow(
						ShareRecordingActivity.this,
						String.format("%d", mEngine.recording()
								.userId()), mEngine.recording().userName());
			} else {
				this.statusCode = DorviRaApi.unfollow(
						ShareRecordingActivity.this,
						String.format("%d", mEngine.recording()
								.userId()));
			}
			return null;
		}
	}

	/**
	 * Sends the new privacy setting for the recording and reports the outcome by toast; the
	 * buttons were already changed before it started.
	 */
	private class PublicTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Written by doInBackground from setRecordingPrivacy's result and read in onPostExecute on
		 * the main thread.
		 */
		boolean success = false;
		boolean publicRecording = false;

		public PublicTask(boolean publicity) {
			this.publicRecording = publicity;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (success) {
				String msg = "";
				if (publicRecording) {
					msg = "Your recording is now public!";
				} else {
					msg = "Your recording is now private!";
				}
				Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG)
						.show();
			} else {
				Toast.makeText(getApplicationContext(),
						"A problem occured while sharing your recording.",
						Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(Void... params) {
			// The recording id is cast to int for this call.
			success = DorviRaApi
					.setRecordingPrivacy(ShareRecordingActivity.this,
							(int) mEngine.recording().id(), publicRecording);
			return null;
		} 
	}

	/**
	 * Sends one tweet off the main thread. Success is shown through mTwitterHandler from
	 * doInBackground, and onPostExecute only shows a toast when sending failed.
	 */
	private class TwitterTask extends AsyncTask<Void, Void, Void> {

		private String msg = "";
		private boolean success = false;

		public TwitterTask(String msg) {
			this.msg = msg;
		}

		@Override
		protected void onPostExecute(Void result) {
			if(success == false) {
				/* Failed to send Tweet */
				Toast.makeText(getApplicationContext(),
						"Failed to sent Tweet! Please, try again later",
						Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(Void... params) {
			try {

				// Any exception from sending skips the success toast and leaves success false, so
				// onPostExecute shows the failure message.
				TwitterUtils.sendTweet(twitterPrefs, msg);
				/* TWEET is sent, Notification is displayed on the screen */
				mTwitterHandler.post(mUpdateTwitterNotification);
				success = true;
					
				
			} catch (Exception ex) {
				success = false;
				ex.printStackTrace();
			}
			return null;
		}
	}
}
