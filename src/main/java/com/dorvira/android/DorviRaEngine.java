package com.dorvira.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.CamcorderProfile;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;

import com.dorvira.android.activities.RecordSongActivity;
import com.dorvira.android.media.AndroidMediaEngine;
import com.dorvira.android.model.data.track.Track;
import com.dorvira.android.model.io.ServerRequestManager;
import com.dorvira.android.model.media.base.MediaEngine;
import com.dorvira.android.model.media.interfaces.DorviRaMediaEngine;

/**
 * App-wide singleton. DorviRaApp gives it the application context in onCreate, before any table or
 * request is used.
 */
public class DorviRaEngine
{
	private static final DorviRaEngine sEngine = new DorviRaEngine();

	private volatile Context mContext;
	private ServerRequestManager mServerRequestManager;
	private AndroidMediaEngine mMediaEngine;

	public static DorviRaEngine engine()
	{
		return sEngine;
	}

	static void init(Context context)
	{
		sEngine.mContext = context.getApplicationContext();
	}

	public Context context()
	{
		return mContext;
	}

	public SharedPreferences sharedPreferences()
	{
		return mContext.getSharedPreferences("dorvira_app", Context.MODE_PRIVATE);
	}

	/**
	 * Made on first use: ServerRequestManager's static initialiser calls back into the engine.
	 */
	public synchronized ServerRequestManager serverRequestManager()
	{
		if (mServerRequestManager == null)
			mServerRequestManager = new ServerRequestManager();
		return mServerRequestManager;
	}

	public synchronized DorviRaMediaEngine mediaEngine()
	{
		if (mMediaEngine == null)
		{
			mMediaEngine = new AndroidMediaEngine();
			MediaEngine.createMediaEngine(mMediaEngine);
		}
		return mMediaEngine;
	}

	/**
	 * The "api_url" setting of the "dorvira_settings" file, else R.string.base_url; no trailing slash.
	 */
	public String dorviRaAPIURL()
	{
		return mContext.getSharedPreferences("dorvira_settings", Context.MODE_PRIVATE).getString("api_url", mContext.getString(R.string.base_url));
	}

	public String dorviRaAPIKey()
	{
		return "dorvira-android-key";
	}

	public String dorviRaAPIUser()
	{
		return "dorvira";
	}

	public String dorviRaAPIPassword()
	{
		return "dorvira-secret";
	}

	public int dorviRaAPIVersion()
	{
		return 1;
	}

	public String appName()
	{
		return mContext.getString(R.string.app_name);
	}

	public String version()
	{
		try
		{
			return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return "1.0";
		}
	}

	public String appSubname()
	{
		return "Android";
	}

	/**
	 * Errors only, in every area.
	 */
	public int logLevel()
	{
		return 1;
	}

	public int logAreas()
	{
		return 0;
	}

	public boolean isWifiConnected()
	{
		NetworkInfo info = ((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * The ActivityInfo.SCREEN_ORIENTATION_* code the screen is in now, from the display rotation and
	 * the device's natural orientation.
	 */
	public int getScreenOrientation(Activity activity)
	{
		Display display = activity.getWindowManager().getDefaultDisplay();
		int rotation = display.getRotation();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		boolean turned = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
		boolean naturalPortrait = turned ? metrics.widthPixels > metrics.heightPixels : metrics.heightPixels > metrics.widthPixels;
		switch (rotation)
		{
			case Surface.ROTATION_0:
				return naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			case Surface.ROTATION_90:
				return naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			case Surface.ROTATION_180:
				return naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			default:
				return naturalPortrait ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		}
	}

	public int desiredVideoQuality()
	{
		return CamcorderProfile.QUALITY_480P;
	}

	/**
	 * The track type the app sells.
	 */
	public String instrumentType()
	{
		return "vocals";
	}

	/**
	 * Opens the record screen for the track; finishActivity also closes the calling one.
	 */
	public void launchRecordActivity(Activity activity, Track track, boolean finishActivity)
	{
		Intent intent = new Intent(activity, RecordSongActivity.class);
		intent.putExtra("track", track.info());
		activity.startActivity(intent);
		if (finishActivity)
			activity.finish();
	}
}
