/*
 * Runs the launch screen: it sets up push messaging and analytics, then decides which screen opens
 * next. onCreate registers with GCM, sets the locale, wires the login and signup buttons and
 * starts the artist cache update. onResume branches on connectivity, an ongoing download and login
 * state. startInitialActivityIfNeeded opens the next screen only when the user is logged in and
 * the featured songs have loaded; updateStore and autoLogin both call back into it. The shared
 * flags finish and mUpdatingStore stop that screen from being opened twice or opened too early.
 * Static state in AppGlobals and GCMUtilities carries the results to later screens.
 */
package com.dorvira.android.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gcm.GCMRegistrar;
import com.dorvira.android.DorviRaEngine;
import com.dorvira.android.R;
import com.dorvira.android.api.DorviRaApi;
import com.dorvira.android.model.data.recording.Recording;
import com.dorvira.android.model.data.song.Song;
import com.dorvira.android.model.data.song.SongList;
import com.dorvira.android.model.data.song.SongManager;
import com.dorvira.android.model.data.user.User;
import com.dorvira.android.model.data.user.UserManager;
import com.dorvira.android.utils.AppGlobals;
import com.dorvira.android.utils.CommunicationManager;
import com.dorvira.android.utils.DialogUtils;
import com.dorvira.android.utils.GCMServerUtilities;
import com.dorvira.android.utils.GCMUtilities;
import com.dorvira.android.utils.Utils;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;

public class SplashScreenActivity extends DorviRaActivity
{

	private static final String BUGSENS_API_KEY = "YOUR_BUGSENSE_API_KEY";
	/**
	 * Set once the next screen has been chosen or Back was pressed. startInitialActivityIfNeeded
	 * and onResume check it so that late callbacks do not open screens again.
	 */
	private boolean finish = false;
	// Set while the featured songs are fetched: the screen after the splash waits for them.
	private boolean mUpdatingStore = false;

	/**
	 * Delay in milliseconds between the app rater closing and the menu opening.
	 */
	private final int SPLASH_DISPLAY_LENGHT = 3000; // 3 seconds

	// Login and Signup buttons
	private ImageView mLogin;
	private ImageView mSignup;

	AsyncTask<Void, Void, Void> mRegisterTask;
	AsyncTask<Void, Void, Void> mUpdateTask;

	/**
	 * Request code that onActivityResult uses to recognise the return from AppRaterActivity.
	 */
	private static final int APP_RATER_REQUEST = 1;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// do init stuff
		checkNotNull("https://www.app-backend.example/api", "SERVER_URL");
		checkNotNull("YOUR_GCM_SENDER_ID", "SENDER_ID");
		// Make sure the device has the proper dependencies.
		GCMRegistrar.checkDevice(this);
		// Make sure the manifest was properly set - comment out this line
		// while developing the app, then uncomment it when it's ready.
		GCMRegistrar.checkManifest(this);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		// Hook up to GCM and obtain any necessary registration id's if needed
		final String regId = GCMRegistrar.getRegistrationId(this);
		// TODO: Check if this is the correct locale way of getting it
		AppGlobals.locale = getApplication().getResources().getConfiguration().locale.getCountry() == null ? "AS" : getApplication().getResources().getConfiguration()
				.locale.getCountry();
		// An empty registration id starts GCM registration with the sender id.
		if (regId.equals(""))
		{
			GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
		}

		// Register on GCM
		final Context activity = this;
		// Sends the registration id to the app server on a worker thread. If the server call
		// fails, the GCM registration is undone.
		mRegisterTask = new AsyncTask<Void, Void, Void>()
		{

			@Override
			protected Void doInBackground(Void... params)
			{
				boolean registered = GCMServerUtilities.register(activity, GCMRegistrar.getRegistrationId(activity));
				if (registered == false)
				{
					GCMRegistrar.unregister(activity);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result)
			{
				// Clearing the reference means onDestroy only cancels a task that is still
				// running.
				mRegisterTask = null;
			}

		};
		mRegisterTask.execute(null, null, null);

		// FLURRY
		FlurryAgent.onPageView();

		mLogin = (ImageView) findViewById(R.id.splash_login);
		mSignup = (ImageView) findViewById(R.id.splash_signup);

		mLogin.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Both buttons open SignUpActivity; the boolean "login" extra tells it whether to
				// log in (true) or sign up (false).
				Intent intent = new Intent(SplashScreenActivity.this, SignUpActivity.class);
				Bundle bundle = new Bundle();
				bundle.putBoolean("login", true);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

		mSignup.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent(SplashScreenActivity.this, SignUpActivity.class);
				Bundle bundle = new Bundle();
				bundle.putBoolean("login", false);
				intent.putExtras(bundle);
				startActivity(intent);

			}
		});

		adaptImage();
		
		// Update artists in cache
		updateArtists();

		AppGlobals.isNetAvailable = true;
	}
	
	private void adaptImage()
	{
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		final int currentWidth = display.getWidth();
		final int originalWidth = 640;
		final int originalHeight = 960;
		final int proportionalHeight = originalHeight * currentWidth / originalWidth;

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(currentWidth, proportionalHeight);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (resultCode == RESULT_OK)
		{
			switch (requestCode)
			{
			// The menu opens only after a successful return from the app rater, and only after the
			// splash delay, so the user still sees the splash screen for a while.
			case APP_RATER_REQUEST:
				// After app rater dialog is dismiss, wait some in order to let
				// the user see
				// the white screen
				new Handler().postDelayed(new Runnable()
				{
					public void run()
					{
						/* Create an Intent that will start the Menu-Activity. */
						Intent mainIntent = new Intent(SplashScreenActivity.this, MenuActivity.class);
						SplashScreenActivity.this.startActivity(mainIntent);
						SplashScreenActivity.this.finish();
					}
				}, SPLASH_DISPLAY_LENGHT);
				break;
			}
		}
	}

	private void updateArtists()
	{
		SharedPreferences cache = getSharedPreferences("dorvira_app", MODE_PRIVATE);
		Boolean hasCache = cache.getBoolean("hasCache", false);
		// The artist update runs only until it first succeeds, because UpdateArtistsTask sets
		// hasCache only then.
		if (hasCache == false)
		{
			Log.d("DorviRaCache", "Doesn't have cache!");
			new UpdateArtistsTask().execute();
		}
		else
		{
			Log.d("DorviRaCache", "IT HAZ CACHEZ!");
		}
	}

	private void initPrices()
	{
		// Displayed price for each store price
		AppGlobals.prices.put("\ufffd0.69", "\ufffd0.69");
		AppGlobals.prices.put("$0.69", "$0.99");
		AppGlobals.prices.put("\ufffd0.69", "\ufffd0.89");

		AppGlobals.prices.put("\ufffd0,69", "\ufffd0,69");
		AppGlobals.prices.put("$0,69", "$0,99");
		AppGlobals.prices.put("\ufffd0,69", "\ufffd0,89");

		AppGlobals.prices.put("\ufffd2.99", "\ufffd2.99");
		AppGlobals.prices.put("$2.99", "$4.99");
		AppGlobals.prices.put("\ufffd2.99", "\ufffd3.99");

		AppGlobals.prices.put("\ufffd2,99", "\ufffd2,99");
		AppGlobals.prices.put("$2,99", "$4,99");
		AppGlobals.prices.put("\ufffd2,99", "\ufffd3,99");
	}

	@Override
	public void onStart()
	{
		super.onStart();

		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

		// GCMUtilities.notificationOpened is static, so the flag carries over from notification
		// handling. It is cleared only after the server has been told, so the report happens once.
		if (GCMUtilities.notificationOpened)
		{
			final Context activity = this;
			mUpdateTask = new AsyncTask<Void, Void, Void>()
			{

				@Override
				protected Void doInBackground(Void... params)
				{
					GCMServerUtilities.notificationHasBeenOpened(activity);
					return null;
				}

				@Override
				protected void onPostExecute(Void result)
				{
					mUpdateTask = null;
					GCMUtilities.notificationOpened = false;
					GCMUtilities.campaignId = "";
				}

			};
			mUpdateTask.execute();
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/*
	 * Login user if there are stored credentials
	 * 
	 * Return: A boolean representing whether or not the user was logged in. If
	 * there are no stored credentials, return false. Otherwise, return true
	 */
	private boolean autoLogin()
	{

		SharedPreferences userInfo = DorviRaEngine.engine().sharedPreferences();
		String password = userInfo.getString("password", null);
		String email = userInfo.getString("email", null);

		// Missing email or password means no attempt is made and false is returned; otherwise the
		// login runs on its own and true is returned at once.
		if (email == null || password == null) return false;

		showProgressDialog("Loading...");
		UserManager.login(email, password).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<User>()
		{
			@Override
			public void onCompleted()
			{
				hideAndDestroyProgressDialog();
			}

			@Override
			public void onError(Throwable throwable)
			{
				hideAndDestroyProgressDialog();
				Toast.makeText(getApplicationContext(), "Wrong credentials, please verify your details.", Toast.LENGTH_LONG).show();
			}

			@Override
			public void onNext(User user)
			{
				// A successful login tries to move on, but startInitialActivityIfNeeded returns
				// early while the store is still loading; updateStore's onCompleted then calls it
				// again.
				startInitialActivityIfNeeded();
			}
		});

		return true;
	}

	protected void onResume()
	{
		super.onResume();
		if (Utils.checkInternetConnection(getApplicationContext()) == false)
		{
			DialogUtils.showDialogWithOkButton(getApplicationContext().getString(R.string.net_error), this, true, this);
		}
		else
		{
			if (Utils.checkInternetConnection(getApplicationContext()) == false)
			{
				if (finish == false)
				{
					Intent mainIntent = new Intent(SplashScreenActivity.this, MenuActivity.class);
					SplashScreenActivity.this.startActivity(mainIntent);
					SplashScreenActivity.this.finish();
				}
			}
			else
			{
				// While a track is downloading, the splash skips login and the store fetch and
				// goes straight to the menu.
				if (AppGlobals.downloadingTrack == false)
				{
					if (UserManager.isUserLoggedIn())
					{
						startInitialActivityIfNeeded();
					}
					else
					{
						// The store fetch starts before the login, so mUpdatingStore is already
						// set when the login's onNext arrives.
						updateStore();
						autoLogin();
					}
				}
				else
				{
					if (finish == false)
					{
						Intent mainIntent = new Intent(SplashScreenActivity.this, MenuActivity.class);
						SplashScreenActivity.this.startActivity(mainIntent);
						SplashScreenActivity.this.finish();
					}
				}
			}
		}
		initPrices();
	}

	private void startInitialActivityIfNeeded()
	{
		// Returns early if a screen was already chosen, the store is still loading, no one is
		// logged in, or the user is a free user; for a free user this call opens nothing.
		if (finish || mUpdatingStore || !UserManager.isUserLoggedIn() || UserManager.loggedInUser().isAFreeUser()) return;

		if (AppGlobals.featuredSongs != null)
		{
			finish = true;
			// The store opens above the menu, so going home from it lands there; the menu itself
			// opens once the app rater returns (onActivityResult).
			if (UserManager.loggedInUser().hasFreeTrack())
			{
				// Both intents start at once as a back stack, so Back from the store returns to
				// the menu.
				startActivities(new Intent[] { new Intent(this, MenuActivity.class), new Intent(this, StoreTrackActivity.class) });
				SplashScreenActivity.this.finish();
			}
			else
				startActivityForResult(new Intent(this, AppRaterActivity.class), APP_RATER_REQUEST);
		}
		else
		{
			// No featured songs yet, so they are fetched; the fetch's onCompleted calls this
			// method again.
			updateStore();
		}
	}

	private void updateStore()
	{
		// Starting from an empty list means songs from an earlier fetch are not kept.
		AppGlobals.featuredSongs = new SongList();
		mUpdatingStore = true;
		SongManager.fetchRecommendedSongs().observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Song>()
		{
			@Override
			public void onCompleted()
			{
				mUpdatingStore = false;
				// If the app was opened from a recording notification,
				// show the respective screen
				if (GCMUtilities.notificationType != null && GCMUtilities.notificationType.equals("recording"))
				{
					new GetRecordingsInfo().execute();
				}
				// Otherwise, continue with the initial screen
				else
				{
					startInitialActivityIfNeeded();
				}
			}

			@Override
			public void onError(Throwable throwable)
			{
				// The flag is cleared on error too, so a later call to
				// startInitialActivityIfNeeded is not blocked for good.
				mUpdatingStore = false;
				throwable.printStackTrace();
				Toast.makeText(getApplicationContext(), "There is a connection problem. Please try again later.", Toast.LENGTH_LONG).show();
				hideAndDestroyProgressDialog();
			}

			@Override
			public void onNext(Song song)
			{
				// TODO: Allow duplicity for featured songs
				if (song != null && AppGlobals.featuredSongs != null && !AppGlobals.featuredSongs.contains(song))
					AppGlobals.featuredSongs.add(song);
			}
		});
	}

	protected void onPause()
	{
		super.onPause();
	}

	/*
	 * Cancel pending tasks and release GCM resources
	 */
	public void onDestroy()
	{
		// Always cancel the mRegisterTask it hasn't finished yet.
		if (mRegisterTask != null)
		{
			mRegisterTask.cancel(true);
		}
		if (mUpdateTask != null)
		{
			mUpdateTask.cancel(true);
		}
		GCMRegistrar.onDestroy(getApplicationContext());
		super.onDestroy();
	}

	// make sure the application will be finished
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Setting finish before closing stops pending login or store callbacks from opening a
			// new screen after the user has left.
			finish = true;
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	private class UpdateArtistsTask extends AsyncTask<Void, Void, Void>
	{
		private boolean finished;

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);

			// hasCache is written only when the update succeeded, so a failed run is tried again
			// the next time the splash screen is created.
			if (finished)
			{
				SharedPreferences cache = getSharedPreferences("dorvira_app", MODE_PRIVATE);

				SharedPreferences.Editor editor = cache.edit();

				editor.putBoolean("hasCache", true);

				editor.commit();

				Log.d("DorviRa Artists", "UPDATED successfully!");
			}
			else
			{
				Toast.makeText(getApplicationContext(), "There is a connection problem. Please try again later.", Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			finished = CommunicationManager.updateArtists(SplashScreenActivity.this, SplashScreenActivity.this);
			return null;
		}
	}
	
	/**
	 * Loads the recording named by GCMUtilities.recordingId in the background. On success it
	 * clears the notification state and opens ShareRecordingActivity; a null result leaves the
	 * splash screen in place.
	 */
	private class GetRecordingsInfo extends AsyncTask<Void, Void, Void>
	{
		private Recording result;

		@Override
		protected void onPostExecute(Void resultVoid)
		{
			super.onPostExecute(resultVoid);

			if (result != null)
			{
				GCMUtilities.recordingId = null;
				GCMUtilities.notificationType = null;
				Intent intent = new Intent(getApplicationContext(), ShareRecordingActivity.class);
				intent.putExtra("recording_obj", result.info());
				startActivity(intent);
				SplashScreenActivity.this.finish();
			}
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			result = DorviRaApi.getRecordingInfo(SplashScreenActivity.this, GCMUtilities.recordingId);
			return null;
		}
	}

	@Override
	public void checkUser()
	{
	}

	private void checkNotNull(Object reference, String name)
	{
		// Throws NullPointerException if reference is null; any other value returns without
		// effect, and name is never used.
		if (reference == null)
		{
			throw new NullPointerException();
		}
	}
}
