/*
 * Runs a catalogue search and lists the matching tracks, and lets the user buy a track or claim a
 * free one. An ACTION_SEARCH intent, from launch or from onNewIntent, goes to handleIntent. That
 * method shows a progress dialog and starts GetTracksFromSearch, which fetches the results off the
 * main thread and binds them to mListView through a StoreTrackListAdapter. Purchases go through an
 * IabHelper kept in mPurchaseHelper, so that onActivityResult can pass the billing result back to
 * the same helper.
 */
package com.dorvira.android.activities;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dorvira.android.R;
import com.dorvira.android.Settings;
import com.dorvira.android.adapters.StoreTrackListAdapter;
import com.dorvira.android.db.models.Pack;
import com.dorvira.android.model.billing.IabHelper;
import com.dorvira.android.model.billing.InAppPurchase;
import com.dorvira.android.model.data.song.Song;
import com.dorvira.android.model.data.song.SongList;
import com.dorvira.android.model.data.track.Track;
import com.dorvira.android.model.data.user.UserManager;
import com.dorvira.android.utils.CommunicationManager;
import com.dorvira.android.utils.Utils;

import java.util.List;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;

public class SearchResultsActivity extends PlayableTrackListActivity
{
	private ListView mListView;
	private StoreTrackListAdapter mAdapter;
	private IabHelper mPurchaseHelper;

	private String TAG = "SearchResultActivity";

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_track_activity);
		RelativeLayout classicTab = (RelativeLayout) findViewById(R.id.instruction);
		// use the action bar on ICS and above
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			// On ICS and above, the action bar replaces the in-layout instruction header, so that
			// header is hidden.
			classicTab.setVisibility(View.GONE);
			ActionBar actionBar = getActionBar();
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle("Results");
			actionBar.setSubtitle("Your results");
			actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.gradient_light_blue));
		}

		mListView = (ListView) findViewById(R.id.mylist);
		// mListView must be assigned before this call, because the search task's onPostExecute
		// binds the adapter to it.
		handleIntent(getIntent());

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returning false on older platforms means no options menu is shown there, which matches
		// the action-bar-only setup in onCreate.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			return false;
		}

		getMenuInflater().inflate(R.menu.general_menu, menu);
		return true;
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		// The layout is inflated again and the list looked up again, so a new search replaces the
		// old results instead of adding to them.
		setContentView(R.layout.store_track_activity);
		mListView = (ListView) findViewById(R.id.mylist);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent)
	{
		// Intents with any other action are ignored, so the screen keeps whatever it already
		// shows.
		if (Intent.ACTION_SEARCH.equals(intent.getAction()))
		{
			// GetTracksFromSearch.onPostExecute dismisses this dialog, whether or not the search
			// found anything.
			showProgressDialog("Loading...");
			String query = intent.getStringExtra(SearchManager.QUERY);
			new GetTracksFromSearch(query).execute();
		}
	}

	@Override
	public List<Song> getSongs()
	{
		return null;
	}

	@Override
	public Pack getPack()
	{
		return null;
	}

	@Override
	public void updateTrack()
	{
	}

	@Override
	public View getViewAtPosition(int wantedPosition)
	{
		return null;
	}

	public void buyTrackAction(final Track track)
	{
		// / FOR GOOGLE BILLING
		InAppPurchase setPurchase = new InAppPurchase(this);
		// A new helper is made for each purchase and kept in the field, because onActivityResult
		// gives the billing result to mPurchaseHelper.
		mPurchaseHelper = new IabHelper(this, Settings.inAppLicense);
		setPurchase.setUpInAppBilling(track, track.song(), mPurchaseHelper);
	}

	public void downloadFreeTrack(final Track track)
	{
		// Users who are not logged in get no dialog and nothing happens.
		if (UserManager.isUserLoggedIn())
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(SearchResultsActivity.this);
			builder.setMessage("Do you want to download this free track?").setCancelable(true)
					.setPositiveButton("Yes", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{

							showProgressDialog("Loading....");
		
							// Without a connection, the progress dialog shown just above is hidden
							// again and a toast explains why.
							if (Utils.checkInternetConnection(SearchResultsActivity.this))
							{
								final Intent intent = new Intent(SearchResultsActivity.this, RecordSongActivity.class);
								// The purchase result is observed on the main thread because its
								// callbacks start activities and change the intent.
								UserManager.loggedInUser().purchase(track.id(), false).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Track>()
								{
									@Override
									public void onCompleted()
									{
										// By the time onCompleted runs, onNext has already put the
										// track info into the intent, so RecordSongActivity opens
										// for the claimed track and this screen closes.
										startActivity(intent);
										finish();
									}

									@Override
									public void onError(Throwable throwable)
									{
										// A failure is only logged, so the progress dialog shown
										// above stays open.
										throwable.printStackTrace();
									}

									@Override
									public void onNext(Track track)
									{
										// The user's free-track entitlement is used up once the
										// server returns the purchased track.
										UserManager.loggedInUser().redeemFreeTrack();
										intent.putExtra("track", track.info());
									}
								});
							}
							else
							{
								hideAndDestroyProgressDialog();
								Toast.makeText(getApplicationContext(), "No internet connection.", Toast.LENGTH_LONG).show();
							}
						}

					}).setNegativeButton("No", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.cancel();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

		// Pass on the activity result to the helper for handling
		Boolean result = mPurchaseHelper.handleActivityResult(requestCode, resultCode, data);

		if (!result)
		{
			// not handled, pass on to super
			super.onActivityResult(requestCode, resultCode, data);
			Log.d(TAG, "Nothing to do!!! result was: " + result);
		}
		else
		{
			// consumed by the IABUtil handler
			Log.d(TAG, "onActivityResult handled by IABUtil.");
		}
	}

	/**
	 * Runs the network search on a worker thread and keeps the result in trackArrayList for
	 * onPostExecute. onPostExecute runs on the UI thread, so it can touch the views.
	 */
	private class GetTracksFromSearch extends AsyncTask<Void, Void, Void>
	{
		private SongList trackArrayList;
		private String query;

		public GetTracksFromSearch(String searchQuery)
		{
			query = searchQuery;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			hideAndDestroyProgressDialog();
			// An empty result list closes the activity, so the user goes back to the previous
			// screen instead of seeing an empty list.
			if (trackArrayList.size() > 0)
			{
				mAdapter = new StoreTrackListAdapter(SearchResultsActivity.this, trackArrayList);
				mListView.setAdapter(mAdapter);
				mListView.setVisibility(View.VISIBLE);
			}
			else
			{
				System.out.println("Your search returned no results");
				finish();
			}
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			// Runs off the main thread; both the activity and the application context are passed
			// to CommunicationManager.
			trackArrayList = CommunicationManager.getTracksFromSearch(SearchResultsActivity.this, getApplicationContext(), query);
			return null;
		}

	}
}
