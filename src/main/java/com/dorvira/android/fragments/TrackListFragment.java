/*
 * Inflates the track_list_fragment layout and holds no state or logic of its own.
 */
package com.dorvira.android.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvira.android.R;

/**
 * The Songs tab. The songs list belongs to the hosting activity, so this view is empty.
 */
public class TrackListFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the view to the container
		// itself.
		return inflater.inflate(R.layout.track_list_fragment, container, false);
	}

}
