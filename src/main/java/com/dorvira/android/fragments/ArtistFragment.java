/*
 * Shows the artists read from the local database in a fast-scroll list. Tapping an artist shows a
 * progress dialog and starts a background fetch of that artist's tracks through
 * CommunicationManager. On a non-empty result the artist list is swapped for a track list. The
 * flag mShowingArtistTracks records which list is visible, and the host activity calls
 * handleBackPressed so that Back switches the view back to artists instead of leaving. The host
 * must be a DorviRaActivity, and the StoreTrackActivity casts also require it to be a
 * StoreTrackActivity.
 */
package com.dorvira.android.fragments;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dorvira.android.R;
import com.dorvira.android.Settings;
import com.dorvira.android.activities.DorviRaActivity;
import com.dorvira.android.activities.StoreTrackActivity;
import com.dorvira.android.adapters.ArtistListAdapter;
import com.dorvira.android.adapters.StoreTrackListAdapter;
import com.dorvira.android.db.controllers.ArtistBDD;
import com.dorvira.android.db.models.Artist;
import com.dorvira.android.model.billing.IabHelper;
import com.dorvira.android.model.data.song.SongList;
import com.dorvira.android.utils.CommunicationManager;
import com.dorvira.android.utils.DialogUtils;
import com.dorvira.android.utils.FastSearchListView;

import java.util.ArrayList;
import java.util.List;

public class ArtistFragment extends Fragment {

	/**
	 * Static, so one helper is built for the first fragment and then shared by every later
	 * instance. It keeps the activity that was passed when it was created.
	 */
	private static IabHelper mPurchaseHelper;

	private FastSearchListView mList;
	private ArtistListAdapter mAdapter;
	private StoreTrackListAdapter mStoreAdapter;
	private ListView mTrackList;
	private List<Artist> artists = new ArrayList<Artist>();
	/**
	 * True only between a successful track load and the next showArtists call.
	 */
	private boolean mShowingArtistTracks = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.artist_list_fragment, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The artist list has to be loaded and both views looked up before showArtists runs,
		// because that method reads artists, mList and mTrackList.
		updateArtists();
		mList = (FastSearchListView) getView().findViewById(R.id.artist_list);
		mTrackList = (ListView) getView().findViewById(R.id.artist_track_list);
		
		showArtists();
		
		mList.setFastScrollEnabled(true);
		
		if (mPurchaseHelper == null)
			mPurchaseHelper = new IabHelper(getActivity(), Settings.inAppLicense);
	}

	/**
	 * Opens the database wrapper, reads every artist row into a new list, and closes it. This runs
	 * on the UI thread and is only called from onActivityCreated.
	 */
	private void updateArtists() {

		ArtistBDD artistBDD = new ArtistBDD(getActivity());
		artistBDD.open();
		artists = artistBDD.getAllItems();

		artistBDD.close();
	}
	
	/**
	 * Returns true when the press was consumed by switching from the track list back to the
	 * artists. False tells the caller to apply its own Back behaviour.
	 */
	public boolean handleBackPressed() {
		
		boolean handled = false;

		if (mShowingArtistTracks) {
			
			handled = true;
			showArtists();
		}
		
		return handled;
	}

	/**
	 * The adapter and click listener are created only on the first call. Later calls just hide the
	 * track list and show the artist list. In the null branch the flag is still cleared.
	 */
	private void showArtists() {
		
		if (artists != null) {
			if (mAdapter == null) {
				mAdapter = new ArtistListAdapter(getActivity(), artists);
				mList.setAdapter(mAdapter);
				mList.setOnItemClickListener(itemClick);
			}			
			mTrackList.setVisibility(View.GONE);
			mList.setVisibility(View.VISIBLE);
		} else {
			DialogUtils.showDialogWithOkButton("Artist list is still loading. Check back in a few moments!", 
					(StoreTrackActivity) getActivity(), true,
					(StoreTrackActivity) getActivity());
		}
		
		mShowingArtistTracks = false;
	}
	
	// Click listener of the list
	AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			((DorviRaActivity) getActivity()).showProgressDialog("Loading...");
			// The position indexes artists directly, which works because the adapter was built
			// over that same list. Each tap starts a separate task.
			new GetTracksForArtist(artists.get(position).getId()).execute();
		}
		
	};
	
	/**
	 * The fetch runs in doInBackground off the UI thread. onPostExecute then runs on the UI
	 * thread, where it is allowed to touch the views.
	 */
	private class GetTracksForArtist extends AsyncTask<Void, Void, Void> {
		
		private long mArtistId;
		private SongList songArrayList;
	
		public GetTracksForArtist(long artistId) {
			this.mArtistId = artistId;
		}
		
		@Override
	    protected void onPostExecute(Void result) {
	        super.onPostExecute(result);
	        
	        ((DorviRaActivity) getActivity()).hideAndDestroyProgressDialog();

	        // Only a non-empty result swaps the lists and sets the flag. An empty result leaves
	        // the artist list visible after the dialog closes.
	        if (songArrayList.size() > 0) {
	        	mStoreAdapter = new StoreTrackListAdapter((StoreTrackActivity) getActivity(), songArrayList);
	            // Updating list
	            mTrackList.setAdapter(mStoreAdapter);
				mList.setVisibility(View.GONE);
				mTrackList.setVisibility(View.VISIBLE);
				mShowingArtistTracks = true;
	        } else {
	        	System.out.println("Nu :-(");
	        }
	    }
	
		@Override
		protected Void doInBackground(Void... arg0) {
			// Runs on the worker thread. It assumes the fragment is still attached, because
			// getActivity is dereferenced here.
			songArrayList = CommunicationManager.getTracksForArtist(
					getActivity(), 
					getActivity().getApplicationContext(), 
					mArtistId);
			return null;
		}
		
	}

}
