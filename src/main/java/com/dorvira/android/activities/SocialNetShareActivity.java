/*
 * Finishes a karaoke recording session: it makes sure the user is logged in, uploads the latest
 * recorded mix, then shows a review screen with a playback timer, a public/private toggle and
 * Facebook and Twitter sharing. onCreate loads preferences and calls signUpAndUpload, which either
 * opens SettingsActivity for request code 1 or goes straight to uploadUserMix. uploadUserMix shows
 * the encoding layout and runs encodeMixTask; that task sets action to "upload" and starts a
 * thread on this activity's run method. run calls uploadMix off the UI thread and signals
 * uploadHandler, which swaps in the review layout and calls initTrack, initSocialNetworks and
 * initViews in that order. The recordingId parsed from the server reply is shared state that the
 * share links and PublicTask depend on, so sharing only works after a successful upload.
 */
package com.dorvira.android.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.dorvira.android.DorviRaEngine;
import com.dorvira.android.R;
import com.dorvira.android.api.DorviRaApi;
import com.dorvira.android.db.controllers.TrackBDD;
import com.dorvira.android.db.models.OldTrack;
import com.dorvira.android.utils.DialogUtils;
import com.dorvira.android.utils.FacebookConnector;
import com.dorvira.android.utils.GCMServerUtilities;
import com.dorvira.android.utils.MD5Checksum;
import com.dorvira.android.utils.SessionEvents;
import com.dorvira.android.utils.ShareUtils;
import com.dorvira.android.utils.TwitterUtils;
import com.dorvira.android.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * this class handle the last step of the song recording, i.e. the upload
 * module
 * 
 */
public class SocialNetShareActivity extends DorviRaActivity implements MediaPlayer.OnCompletionListener, Runnable
{
	/**
	 * Loaded from TrackBDD in initTrack; initViews and every share message read it without a null
	 * check, so initTrack must have found the track first.
	 */
	private OldTrack track;

	private TextView songTitle;
	private TextView artist;

	private ImageView artistIcon;
	private ImageView userAvatar;
	private ImageButton mPlayback;
	private ImageButton mStop;
	private TextView mLength;
	private TextView mCurrentTime;
	private SeekBar mProgressSlider;
	
	//HOME Button
	private ImageView helpButton;

	private Button shareButtonFB;
	private Button shareButtonTwitter;
	private LinearLayout toggleLayout;
	private Button toggleOff;
	private Button toggleOn;

	/**
	 * True from the play click until stop() runs; the play button only starts a ProgressWorker
	 * when this is false.
	 */
	private boolean isPlaying = false;
    private boolean isAuthenticatedToTwitter = false;
	private EditText mUserReview;
	private Boolean headsetPluggedIn = false;
	/**
	 * Static, and reassigned from "dorvira_module" each time onCreate runs.
	 */
	private static SharedPreferences modulePrefs;

	private ActionBar actionBar;
	private RelativeLayout classicTab;
	
	private static final String TAG = "SocialMedia";
	private static final int FINISH_RESULT = 10;

	private float backing_volume = 0;
	private float vocal_volume = 0;
	/**
	 * Set only by uploadMix from the "id" field of a 200 reply; it stays null if the upload fails
	 * or the JSON has no id.
	 */
	private String recordingId;
	private String effect;
	/**
	 * Selects the branch taken in run(): "upload" runs the upload, and any other value checks
	 * Twitter authentication.
	 */
	private String action;
	private String mUserToken;
	private String mUsername;

	private HttpResponse mResponse;
	private HttpEntity resEntity;

	private HttpPost mPost;
	/**
	 * Written on the upload thread in run() before uploadHandler is signalled, so the handler
	 * reads the final value.
	 */
	private boolean uploadSuccessful;
	private static DefaultHttpClient mClient;

	private SharedPreferences prefs;

	private SharedPreferences mTwitterPrefs;
	private boolean isSharingApp = false;
	private FacebookConnector facebookConnector;
	/**
	 * Created on the UI thread with the default looper, so the initHandler call runs on the UI
	 * thread even when the message comes from the logout thread.
	 */
	private Handler fbHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			facebookConnector.initHandler();
		}
	};
	private static final String FACEBOOK_PERMISSION = "publish_stream";
	
	
	AsyncTask<Void, Void, Void> mUpdateUserTask;
	
	final Runnable mUpdateTwitterNotification = new Runnable() {
		public void run() {
			Toast.makeText(getBaseContext(),
					"Tweet sent!",
					Toast.LENGTH_LONG).show();
		}
	};
	
	final Runnable mUpdateFacebookNotification = new Runnable() {
		public void run() {
			Toast.makeText(getBaseContext(),
					"Facebook updated!",
					Toast.LENGTH_LONG).show();
		}
	};
	
	final Handler toastHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			DialogUtils.showOkToast(getApplicationContext(),getString(R.string.process_complete_title),getString(R.string.process_complete_text));
		}
	};
	
	/**
	 * Runs on the UI thread after run() finishes uploadMix, and so does the view work here. It
	 * rebuilds the review screen whether the upload succeeded or not, and only records
	 * "hasRecordings" in dorvira_app on success.
	 */
	private Handler uploadHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (uploadSuccessful) {
				Toast.makeText(getApplicationContext(),
								R.string.rec_ok,
								Toast.LENGTH_LONG).show();
				SharedPreferences.Editor spEditor = prefs.edit();
		    	spEditor.putBoolean("hasRecordings", true);
		    	spEditor.commit();
			} else {
				Toast.makeText(getApplicationContext(),
						"Error while uploading ",
						Toast.LENGTH_LONG).show();
			}
			// The encoding layout is on screen during the upload. It has to be replaced before
			// initViews calls findViewById for the review screen's widgets.
			setContentView(R.layout.upload_review);
			initTrack();
			initSocialNetworks();
			initViews();
		}
	};

	/**
	 * Signalled from the Twitter branch of run() after isAuthenticatedToTwitter is set there. It
	 * tweets directly when authenticated and otherwise starts the request-token flow with the
	 * tweet text as an extra.
	 */
	private Handler handlerLoadingTwitter = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			hideAndDestroyProgressDialog();
		    String twitterMsg = "Listen to my recording of "
			    	+ track.getSongTitle()
			    	+ " on Karaoke by Songbird at https://www.songbird.example/recordings/"
			    	+ recordingId
			    	+ "?source=tw-android";
		    
		    if (isAuthenticatedToTwitter) {
	           new TwitterTask(twitterMsg).execute();
            }
            else {
               //Authenticate to Twitter
               Intent i = new Intent(getApplicationContext(), PrepareRequestTokenActivity.class);
               i.putExtra("tweet_msg", twitterMsg);
               startActivity(i);
            }
		}
	};
	private final Handler mFacebookHandler = new Handler();
	private final Handler mTwitterHandler = new Handler();

	/**
	 * At most one progress task is tracked; it is cleared when stopped or cancelled so the next
	 * play click can start a new one.
	 */
	private ProgressWorker progressWorker = null;
	/**
	 * Guards signUpAndUpload against a second upload; it is set true only by uploadMix after a 200
	 * reply with a body.
	 */
	private boolean isUploaded = false;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must come before signUpAndUpload, which reads prefs to decide whether the user is logged
		// in.
		initPreferences();

		// requestWindowFeature has to be called before any content view is set, and
		// signUpAndUpload can set one through uploadUserMix.
		if (Build.VERSION.SDK_INT< Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		isUploaded = false;
		// The action bar is fetched after this call but is only used later, when initViews runs
		// after the upload completes.
		signUpAndUpload();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			actionBar = getActionBar();
			actionBar.hide();
		}
	}
	
	private void initPreferences() {
		modulePrefs = getSharedPreferences("dorvira_module", MODE_PRIVATE);
		prefs = getSharedPreferences("dorvira_app", MODE_PRIVATE);
		mUsername = prefs.getString("username", null);
		mUserToken = prefs.getString("token", null);
	}
	
	/**
	 * Called before encoding and again from uploadHandler. With no extras, every field keeps its
	 * earlier value.
	 */
	private void initTrack() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			backing_volume = bundle.getFloat("backing_volume");
			vocal_volume = bundle.getFloat("vocal_volume");
			effect = bundle.getString("reverb");
			headsetPluggedIn = bundle.getBoolean("headsetPluggedIn");
			
			// The database is opened only for one lookup by catalogue id and closed straight away.
			TrackBDD trackBDD = new TrackBDD(this);
			trackBDD.open();
			track = trackBDD.getItemByCatalogueId(bundle.getLong("track_id"));
			trackBDD.close();
		}
	}
	
	/**
	 * FacebookConnector is built here, before the share buttons exist, and logged out on a worker
	 * thread because logout may do network I/O. initHandler then runs on the UI thread through
	 * fbHandler.
	 */
	private void initSocialNetworks() {
		//Twitter..
		mTwitterPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		//Facebook..
		facebookConnector = new FacebookConnector(getString(R.string.facebookAppId),
					SocialNetShareActivity.this, getApplicationContext(), new String[] { FACEBOOK_PERMISSION });
		// The Facebook logout runs on its own thread and posts to fbHandler afterwards, even when
		// logout threw, so initHandler always runs.
		new Thread(new Runnable() {
			public void run() {
			    try {
					facebookConnector.getFacebook().logout(getApplicationContext());
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			    fbHandler.sendEmptyMessage(0);
			}
		}).start();
	}
	
	
	
	/**
	 * logs in first if needed, otherwise uploads the mix
	 */
	private void signUpAndUpload() {
		// A missing username means not logged in. SettingsActivity gets "close" set true and its
		// result comes back to onActivityResult under request code 1.
		if (prefs.getString("username", null) == null) {
			Intent loginIntent = new Intent(this, SettingsActivity.class);

			Bundle bundle = new Bundle();
			bundle.putBoolean("close", true);
			loginIntent.putExtras(bundle);
			startActivityForResult(loginIntent, 1);
		} else if (!isUploaded) {
			uploadUserMix();
		}
	}

	/**
	 * Initializes the views and the seek bar and sets the on click listeners.
	 */
	@SuppressLint("NewApi")
	private void initViews() {
		songTitle = (TextView) findViewById(R.id.song_name);
		artist = (TextView) findViewById(R.id.artist_name);

		artistIcon = (ImageView) findViewById(R.id.artist_avatar);
		userAvatar = (ImageView) findViewById(R.id.user_avatar);
		songTitle.setText(track.getSongTitle());
		artist.setText(track.getArtistName());
		artistIcon.setBackgroundDrawable(new BitmapDrawable(track.getCoverUrl()));
		
		File file = new File("/sdcard/DorviRa/avatar.jpeg");
	    if(file.exists()) {
	    	userAvatar.setBackgroundDrawable(new BitmapDrawable(BitmapFactory.decodeFile("/sdcard/DorviRa/avatar.jpeg")));
	    }
	    else {
	    	userAvatar.setBackgroundResource(R.drawable.default_user_icon);
	    }

		mPlayback = (ImageButton) findViewById(R.id.playback_button);
		mStop = (ImageButton) findViewById(R.id.stop_btn);
		mCurrentTime = (TextView) findViewById(R.id.duration);
		mProgressSlider = (SeekBar) findViewById(R.id.progress_slider);
		mUserReview = (EditText)findViewById(R.id.share_msg);
		mUserReview.clearFocus();
		
		helpButton = (ImageView) findViewById(R.id.help);
		helpButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(SocialNetShareActivity.this,
						AboutActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("mode", "HelpAuditionRecording");
				intent.putExtras(bundle);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_up,
						R.anim.slide_out_up);
			}
		});
		
		//GOTO to facebook and twitter share
		ImageView tabBarShareButton = (ImageView)findViewById(R.id.share_app);
		tabBarShareButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
		        isSharingApp = true;
				DialogUtils.showShareChoiceDialog(SocialNetShareActivity.this);
			}
		});
		
		// This only updates the time label while the user drags; the progress value is read as
		// seconds, so progress 75 becomes the formatted string for 75 seconds.
		mProgressSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					public void onStopTrackingTouch(SeekBar seekBar) {}

					public void onStartTrackingTouch(SeekBar seekBar) {}

					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						if (fromUser) {
							double newTime = progress;
							mCurrentTime.setText(Utils.secondsToFormatedString(newTime));
						}
					}
				});
		mLength = (TextView) findViewById(R.id.song_length);		

		ImageView homeBut = (ImageView) findViewById(R.id.home);
		homeBut.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The "close" flag goes to dorvira_user_prefs. That is a different file from
				// "dorvira_module", which the static modulePrefs field holds.
				SharedPreferences modulePrefs = getSharedPreferences("dorvira_user_prefs", MODE_PRIVATE);
		    	SharedPreferences.Editor prefEdit = modulePrefs.edit();
		    	prefEdit.putBoolean("close", true);
		    	prefEdit.commit();
		
				finish();
			}
		});

		shareButtonFB = (Button) findViewById(R.id.share_but_fb);
		shareButtonTwitter = (Button) findViewById(R.id.share_but_twitter);
		shareButtonFB.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						facebookButtonAction();
					}
				});

		shareButtonTwitter.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						twitterButtonAction();
					}
				});

		mPlayback.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						// A second play click while playing does nothing. If a worker is still
						// pending or running, the buttons switch anyway and only an error toast is
						// shown.
						if (!isPlaying) {
							isPlaying = true;
							mPlayback.setVisibility(View.GONE);
							mStop.setVisibility(View.VISIBLE);

							if (progressWorker == null
									|| progressWorker.getStatus() == AsyncTask.Status.FINISHED) {
								progressWorker = new ProgressWorker();

								progressWorker.execute();
							} else {
								Toast.makeText(
										getApplicationContext(),
										getString(R.string.playback_error),
										Toast.LENGTH_LONG).show();
							}
						}
					}
				});

		mStop.setOnClickListener(new View.OnClickListener() {

					public void onClick(View view) {
						stop();
					}
				});
		
		toggleLayout = (LinearLayout)findViewById(R.id.toggleLayout);
		toggleLayout.setVisibility(View.VISIBLE);
		
		toggleOn = (Button)findViewById(R.id.toggleYes);
		toggleOff = (Button)findViewById(R.id.toggleNo);
		toggleOn.setVisibility(View.VISIBLE);
		toggleOff.setVisibility(View.GONE);
		
		//By default our recording is PUBLIC
		new PublicTask(true).execute();
		
		toggleOn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view){
			}
		});
		
		toggleOff.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view){
			}
		});
		
		// The toggle state is read from toggleOff's visibility: GONE means the recording is
		// currently public, so a click makes it private.
		toggleLayout.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view){
				if(toggleOff.getVisibility() == View.GONE) {
					//ON TO OFF
					toggleOff.setVisibility(View.VISIBLE);
					toggleOn.setVisibility(View.GONE);
					
					// A private recording has no share link, so the review field and both share
					// buttons are disabled and dimmed to half alpha until the toggle is set back
					// on.
					mUserReview.setEnabled(false);
					shareButtonFB.setEnabled(false);
					mUserReview.setAlpha(0.5f);
					shareButtonFB.setAlpha(0.5f);
					shareButtonTwitter.setEnabled(false);
					shareButtonTwitter.setAlpha(0.5f);
					
					//Set recording to private :
					new PublicTask(false).execute();
				}
				else {
					//OFF TO ON
					toggleOn.setVisibility(View.VISIBLE);
					toggleOff.setVisibility(View.GONE);
					
					shareButtonFB.setEnabled(true);
					shareButtonFB.setAlpha(1f);
					shareButtonTwitter.setEnabled(true);
					shareButtonTwitter.setAlpha(1f);
					mUserReview.setEnabled(true);
					mUserReview.setAlpha(1f);
					
					//Set recording to public :
					new PublicTask(true).execute();
				}
			}
		});
		
		//Button must disappears if API level >= 14
        classicTab = (RelativeLayout) findViewById(R.id.instruction);
        // From API 14 the action bar hidden in onCreate replaces the in-layout instruction bar and
        // is shown only now, once the review screen exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        	classicTab.setVisibility(View.GONE);
        	actionBar.setHomeButtonEnabled(true);
        	actionBar.setTitle("Record");
        	actionBar.setSubtitle("Share your song");
			actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.gradient_light_blue));
			actionBar.show();
        }			
	}
	
	/**
	 * Action Bar
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Below API 14 no options menu is shown, which matches the title-less window requested in
		// onCreate.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return false;
        }

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.general_menu, menu);
        return true;
	}
	
	/**
	 *  Action Bar (according to menu definition)
	 */
	@Override
	 public boolean onOptionsItemSelected(MenuItem item) {
	    // The home item writes the same "close" flag as the home image button before finishing.
	    switch (item.getItemId()) {
	    case android.R.id.home:
	        // app icon in action bar clicked; go home
	    	SharedPreferences modulePrefs = getSharedPreferences("dorvira_user_prefs", MODE_PRIVATE);
	    	SharedPreferences.Editor prefEdit = modulePrefs.edit();
	    	prefEdit.putBoolean("close", true);
	    	prefEdit.commit();
	
			finish();
	        return true;
	    case R.id.menu_help:
	    	Intent intent = new Intent(this, AboutActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("mode", "HelpAuditionRecording");
			intent.putExtras(bundle);
			startActivity(intent);
			overridePendingTransition(R.anim.right_to_left2, R.anim.left_to_right2);
	    	return true;
	    // isSharingApp routes the next unhandled activity result to ShareUtils instead of the
	    // Facebook connector.
	    case R.id.menu_share:
	        isSharingApp = true;
			DialogUtils.showShareChoiceDialog(this);
	    	return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}

	@Override
	public void onPause() {
		super.onPause();
	}


	/**
	 * reset the playback controls and cancel the progress updates
	 */
	private void stop() {
		// Does nothing when not playing. The worker is cancelled only while RUNNING, and the
		// reference is dropped so a later play click creates a fresh one.
		if (isPlaying) {
			isPlaying = false;
			mStop.setVisibility(View.GONE);
			mPlayback.setVisibility(View.VISIBLE);

			if (progressWorker != null
					&& progressWorker.getStatus() == AsyncTask.Status.RUNNING) {
				progressWorker.cancel(true);
				progressWorker = null;
			}
		}
	}

	/**
	 * Unlike handlerLoadingTwitter, this checks the "twitter_authenticated" flag in the static
	 * modulePrefs file rather than calling TwitterUtils.
	 */
	public void twitterButtonAction() {
		String twitterMsg = "Listen to my recording of "
				+ track.getSongTitle()
				+ " on Karaoke by Songbird at https://www.songbird.example/recordings/"
				+ recordingId
				+ "?source=tw-android";
		if (modulePrefs.getBoolean("twitter_authenticated", false)) {
			new TwitterTask(twitterMsg).execute();
		} else {
			Intent i = new Intent(getApplicationContext(),
					PrepareRequestTokenActivity.class);
			i.putExtra("tweet_msg", twitterMsg);
			startActivity(i);
		}
	}

	public void facebookButtonAction() {
		// The text typed in the review field becomes the "message" of the wall post.
		String msg = mUserReview.getText().toString();
		postToWall(msg);
	}

	
	/**
	 *	reset before play a new track
	 */
	public void onCompletion(MediaPlayer mp) {
		// Resets the controls and slider to the start and cancels a running progress task, but
		// leaves isPlaying unchanged.
		mStop.setVisibility(View.GONE);
		mPlayback.setVisibility(View.VISIBLE);
		mProgressSlider.setProgress(0);
		if (progressWorker != null
				&& progressWorker.getStatus() == AsyncTask.Status.RUNNING) {
			progressWorker.cancel(true);
			progressWorker = null;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onActivityResult(int, int,
	 * android.content.Intent)
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the login screen opened by signUpAndUpload; any other code is a
		// Facebook result.
		if (requestCode == 1) { 
			// FINISH_RESULT (10) means the user chose to leave, so the "close" flag is written and
			// this activity ends without uploading.
			if (resultCode == FINISH_RESULT) {
				//Finish
				SharedPreferences modulePrefs = getSharedPreferences("dorvira_user_prefs", MODE_PRIVATE);
		    	SharedPreferences.Editor prefEdit = modulePrefs.edit();
		    	prefEdit.putBoolean("close", true);
		    	prefEdit.commit();
		
				finish();
			}
			else {
				// prefs is re-read because login may have stored a new token and username. Without
				// a token the activity finishes; with one, the upload starts.
				prefs = getSharedPreferences("dorvira_app", MODE_PRIVATE);
				mUserToken = prefs.getString("token", null);
				if (mUserToken != null) {
					mUsername = prefs.getString("username", null);
					uploadUserMix();
				} else
					finish();
			}
		}
		else {
		    // Facebook results go to the connector's authorizeCallback unless an app-share flow
		    // set isSharingApp. In that case the flag is cleared and ShareUtils handles the
		    // result, but only when data is present.
		    if (!isSharingApp) {
		        facebookConnector.getFacebook().authorizeCallback(requestCode, resultCode, data);
		    }
		    else {
		        isSharingApp = false;
		        if (data != null) {
		            ShareUtils.facebookCallback(requestCode, resultCode, data);
		        }
		    }
		}
	}
	

	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Send mixed track retrieve from backview to the uploadMix function
	 */
	private void uploadUserMix() {
		// The track is reloaded here because the login path reaches this method from
		// onActivityResult, not from onCreate.
		initTrack();
		setContentView(R.layout.encoding);
		// The upload starts from this task's onPostExecute, so it begins only after the encoding
		// layout has been set.
		new encodeMixTask().execute();
	}
	
	/**
	 * doInBackground does nothing, so the task only moves the start of the upload thread to a
	 * later turn of the UI thread.
	 */
	private class encodeMixTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {}
	
		@Override
		protected Void doInBackground(Void... params) {
	    	return null;
		}
	
		@Override
		protected void onPostExecute(Void result) {
			// action must be "upload" before the thread starts, because run() reads it to choose
			// the upload branch.
			action = "upload";
			Thread thread = new Thread(SocialNetShareActivity.this);
			thread.start();
		}
	}

	/**
	 * Sends the request for uploading the recorded track to the web server
	 */
	private boolean uploadMix() {
		// The file at this fixed path is what gets uploaded and hashed; it is sent as the "data"
		// part.
		String userRecord = "/sdcard/DorviRa/Recordings/LatestRecording.mp3";
		String dstURL = DorviRaEngine.engine().dorviRaAPIURL() + "/recordings";

		Log.d(TAG, dstURL);
		
		// The static client is replaced on each upload. The credentials are set for
		// AuthScope(null, -1), which matches any host and port.
		mClient = DorviRaApi.getClientWithSsl(this);
		mClient.getCredentialsProvider().setCredentials(
		        new AuthScope(null, -1),
		        new UsernamePasswordCredentials(DorviRaEngine.engine().dorviRaAPIUser(),
	        		DorviRaEngine.engine().dorviRaAPIPassword()));
		// Authenticator.setDefault is process-wide. It is also asked by java.net connections made
		// elsewhere in the app, so it answers only the API's host.
		Authenticator.setDefault(new Authenticator()
		{
			@Override
			protected PasswordAuthentication getPasswordAuthentication()
			{
				if (!Uri.parse(DorviRaEngine.engine().dorviRaAPIURL()).getHost().equalsIgnoreCase(getRequestingHost()))
					return null;
				System.err.println("Feeding username and password for " + getRequestingScheme());
				return (new PasswordAuthentication(DorviRaEngine.engine().dorviRaAPIUser(),
						DorviRaEngine.engine().dorviRaAPIPassword().toCharArray()));
			}
		});
		
		// Sends Basic credentials with the first request instead of waiting for a 401 challenge.
		// Index 0 puts this interceptor ahead of the others. When no credentials are found, the
		// HttpException aborts the request.
		mClient.addRequestInterceptor(new HttpRequestInterceptor() {
	        public void process(
	                final HttpRequest request, 
	                final HttpContext context) throws HttpException, IOException {
	            AuthState authState = (AuthState) context.getAttribute(
	                    ClientContext.TARGET_AUTH_STATE);
	            // If no auth scheme available yet, try to initialize it preemptively
	            if (authState.getAuthScheme() == null) {
	                AuthScheme authScheme = new BasicScheme();
	                CredentialsProvider credsProvider = (CredentialsProvider) context.getAttribute(
	                        ClientContext.CREDS_PROVIDER);
	                Credentials creds = credsProvider.getCredentials(AuthScope.ANY);
	                if (creds == null)
	                    throw new HttpException();
	                authState.setAuthScope(AuthScope.ANY);
	                authState.setAuthScheme(authScheme);
	                authState.setCredentials(creds);
	            }
	        }               
	    }, 0);

		// The Accept header names the API version the reply must follow.
		mPost = new HttpPost(dstURL);
		mPost.addHeader("Accept", "application/vnd.dorvira-v1+json");
		File userFile = new File(userRecord);

		// Browser-compatible multipart mode is used. If a StringBody throws
		// UnsupportedEncodingException, the parts added after it are skipped and the entity is
		// sent with what it has.
		MultipartEntity postEntityPair = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		ContentBody cbFile = new FileBody(userFile, "binary/octet-stream");

		try {
			postEntityPair.addPart("api_key", new StringBody(DorviRaEngine.engine().dorviRaAPIKey()));
			postEntityPair.addPart("user_token", new StringBody(mUserToken));
			postEntityPair.addPart("track_id", new StringBody("" + track.getCatalogue_id()));
			postEntityPair.addPart("title", new StringBody(track.getSongTitle()
					+ " as by " + mUsername));
			postEntityPair.addPart("isolated", new StringBody("0"));
			postEntityPair.addPart("headset_plugged_in", new StringBody(headsetPluggedIn.toString()));
			// An empty hash is sent if the MD5 of the recording cannot be computed.
			String md5checksum = "";
			try {
				md5checksum = MD5Checksum.getMD5Checksum(userRecord);
			} catch (Exception e) {
				Log.e("Upload ERROR", e.getMessage());
			}
			postEntityPair.addPart("hash", new StringBody(md5checksum));
			postEntityPair.addPart("backing_level", new StringBody(""+ formatVolume(backing_volume)));
			postEntityPair.addPart("vocal_level", new StringBody(""+ formatVolume(vocal_volume)));
			postEntityPair.addPart("data", cbFile);

		} catch (UnsupportedEncodingException e1) {
			Log.e("SocialNetShare", "UPLOAD: UnsupportedEncodingException");
		    e1.printStackTrace();
		}

		mPost.setEntity(postEntityPair);

		Log.d(TAG, mPost.getEntity().toString());

		try {
			// execute runs on the current thread. That is why uploadMix only runs on the worker
			// thread started from encodeMixTask.
			mResponse = mClient.execute(mPost);
			
			// The device update with the user token starts after any completed POST, before the
			// status code is checked.
			mUpdateUserTask = new AsyncTask<Void, Void, Void>() {
	            @Override
	            protected Void doInBackground(Void... params) {
	            	GCMServerUtilities.updateMobileDevice(getApplicationContext(), mUserToken);
	                return null;
	            }
	 
	            @Override
	            protected void onPostExecute(Void result) {
	            	mUpdateUserTask = null;
	            }

	        };
	        mUpdateUserTask.execute(null, null, null);

			StatusLine statusLine = mResponse.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			Log.d(TAG, "HTTP Return Code: " + statusCode);
			// Only status 200 counts. Any other code returns false straight away, without reading
			// the body.
			if (statusCode == 200) {

				resEntity = mResponse.getEntity();

				if (resEntity != null) {

					JSONObject json;
					try {
						json = new JSONObject(EntityUtils.toString(resEntity));
						// A JSON error is only logged; the upload still counts as done, with
						// recordingId left null.
						recordingId = json.getString("id");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					


					// The reply body is consumed so the connection is released.
					resEntity.consumeContent();

					isUploaded = true;
				}
			} else
				return false;

		} catch (ClientProtocolException ce) {
			ce.printStackTrace();

		} catch (IOException io) {
			io.printStackTrace();
		}
		// Reached on a 200 reply and on a protocol or I/O error; the error paths leave isUploaded
		// as it was.
		return isUploaded;
	}

	/**
	 * Maps a mixer volume to the level sent to the server.
	 */
	private double formatVolume(float volume) {
		// The volume is shifted by 30, divided by 0.45 and then by 100: -30 gives 0.0, 0 gives
		// about 0.667, and 15 gives 1.0.
		return ((volume + 30) / 0.45) / 100;
	}

	/**
	 * post to facebook status to facebook account
	 * 
	 * @param message
	 */
	private void postToWall(String message) {
		// The post links to the recording page for recordingId and uses the online cover as its
		// picture.
		Bundle params = new Bundle();
		params.putString("description", "Listen to my recording of "
				+ track.getSongTitle() + " on Karaoke by Songbird.");

		params.putString("link", "https://www.songbird.example/recordings/"
				+ recordingId + "?source=fb-android");

		params.putString("name", track.getSongTitle()
				+ " by " + mUsername);
		params.putString("caption", "Originally by " + track.getArtistName());
		params.putString(
				"picture",
				track.getOnlineCoverUrl());
		params.putString("message", message);
		
		// With a valid session the post goes out at once. Otherwise an auth listener posts the
		// same params after a successful login, and a failed login posts nothing.
		if (facebookConnector.getFacebook().isSessionValid()) {
			postMessageInThread(params);
		} else {
			SessionEvents.AuthListener listener = new SessionEvents.AuthListener() {
				public void onAuthSucceed() {
					postMessageInThread(params);
				}

				public void onAuthFail(String error) {}
			};
			SessionEvents.addAuthListener(listener);
			facebookConnector.login();
		}
	}
	
	private void postMessageInThread(final Bundle params) {
		// The wall post runs on its own thread; the success toast is posted back to the UI thread,
		// and failures are only logged.
		Thread t = new Thread() {
            public void run() {
                try {
                	facebookConnector.postMessageOnWall(params);
                    mFacebookHandler.post(mUpdateFacebookNotification);
                } catch (Exception e) {
                    Log.e(TAG, "Error sending Facebook message", e);
                }
            }
        };
        t.start();
	}

	/**
	 * upload user recording to the web server, or check the Twitter authentication
	 */
	public void run() {
		// Before the handler is signalled, action is reset so a later run() does not upload again.
		if (action.equals("upload")) {
			uploadSuccessful = uploadMix();
			action = "";
			uploadHandler.sendEmptyMessage(0);
		} else {
            // This branch only refreshes the Twitter authentication state and lets
            // handlerLoadingTwitter act on it.
            isAuthenticatedToTwitter = TwitterUtils.isAuthenticated(mTwitterPrefs);
			handlerLoadingTwitter.sendEmptyMessage(0);
		}
	}

	/**
	 * update the progress bar at defined interval
	 * 
	 *
	 */
	private class ProgressWorker extends AsyncTask<Void, Double, Void> {
		/**
		 * Both values are in seconds. onPreExecute sets the slider's max from total before the
		 * loop starts.
		 */
		private double total = 0, currentPosition = 0;

		@Override
		protected void onPreExecute() {
			mProgressSlider.setMax((int) total);
		}

		@Override
		protected Void doInBackground(Void... params) {

			// Publishes the position once a second until it reaches total or the task is
			// cancelled; a cancelled task does not reach onPostExecute.
			while ((currentPosition < total) && !isCancelled()) {
				// Update the slider on the UI thread every second
				SystemClock.sleep(1000);
				publishProgress(currentPosition);
			}
			return null;

		}

		@Override
		protected void onProgressUpdate(Double... values) {
			mCurrentTime.setText(Utils.secondsToFormatedString(values[0]));
			mProgressSlider.setProgress(values[0].intValue());
		}

		@Override
		protected void onPostExecute(Void result) {
			// Called when the loop ends on its own; stop() then clears isPlaying and restores the
			// play button.
			mStop.setVisibility(View.GONE);
			mPlayback.setVisibility(View.VISIBLE);
			stop();
		}

	}
	
	/**
	 * Sends one tweet off the UI thread. The success toast is posted through mTwitterHandler,
	 * while the failure toast comes from onPostExecute.
	 */
	private class TwitterTask extends AsyncTask<Void, Void, Void> {
        private String msg = "";
        private boolean success = false;
        
        public TwitterTask(String msg) {
        	this.msg = msg;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            if(!success){
                Toast.makeText(
                    getApplicationContext(),
                    "Failed to sent Tweet! Please, try again later",
                    Toast.LENGTH_LONG).show();
            }
         }

         @Override
         protected void onPreExecute() {}

         @Override
         protected Void doInBackground(Void... params) {
            try {
               TwitterUtils.sendTweet(mTwitterPrefs, msg);
               mTwitterHandler.post(mUpdateTwitterNotification);
               // success becomes true only if sendTweet returns without throwing.
               success = true;
            } catch(Exception ex) {
               ex.printStackTrace();
            }
            return null;
         }
    }
	
	/**
	 * Sets the recording's visibility on the server off the UI thread and reports the result in a
	 * toast; initViews runs it with true every time the review screen is built.
	 */
	private class PublicTask extends AsyncTask<Void, Void, Void> {
        boolean success = false;
        boolean publicRecording;
        
        public PublicTask(boolean publicRecording) {
        	this.publicRecording = publicRecording;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            String msg;
            // Both outcomes show a toast; the text depends on success and on the visibility that
            // was requested.
            if(success){
            	if(publicRecording)
                    msg = "Your recording is now public!";
                else
                    msg = "Your recording is now private!";

                Toast.makeText(
                    getApplicationContext(),
                    msg,
                    Toast.LENGTH_LONG).show();
            }
            else {
                Toast.makeText(
                    getApplicationContext(),
                    "A problem occured while sharing your recording.",
                    Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {}

        @Override
        protected Void doInBackground(Void... params) {
        	// No recording id when the upload failed
        	success = recordingId != null
        			&& DorviRaApi.setRecordingPrivacy(SocialNetShareActivity.this, new Integer(recordingId), publicRecording);
            return null;
        }
	}
	
	/**
	 * 
     * Flurry ANALYTICS METHODS
     * 
     */
    @Override
    public void onStart()
    {
        super.onStart();
        // The analytics session opened in onStart is closed in onStop, so it follows the
        // activity's visible lifetime.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }
    
    @Override
    public void onStop()
    {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
    
}
