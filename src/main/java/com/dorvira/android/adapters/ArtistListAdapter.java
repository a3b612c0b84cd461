/*
 * Feeds a ListView with one row per artist. It inflates a row layout only when no recycled view is
 * offered. The list is kept as the reference passed in, so the caller's later changes to it show
 * once the view refreshes.
 */
package com.dorvira.android.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorvira.android.R;
import com.dorvira.android.db.models.Artist;

import java.util.List;

/**
 * One row per artist name, in the order of the list given.
 */
public class ArtistListAdapter extends BaseAdapter {

	private final LayoutInflater mInflater;
	private final List<Artist> mArtists;

	public ArtistListAdapter(Activity activity, List<Artist> artists) {
		mInflater = LayoutInflater.from(activity);
		mArtists = artists;
	}

	@Override
	public int getCount() {
		return mArtists.size();
	}

	@Override
	public Object getItem(int position) {
		return mArtists.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an artist's id changes when the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView != null ? convertView : mInflater.inflate(R.layout.artist_list_item, parent, false);

		// Set on every call because a recycled row keeps the background of its earlier position.
		// Even rows get the first drawable and odd rows the second.
		rowView.findViewById(R.id.artist_row).setBackgroundResource(position % 2 == 0 ? R.drawable.list_item_bg_1 : R.drawable.list_item_bg_2);
		((TextView) rowView.findViewById(R.id.artist_name)).setText(mArtists.get(position).getName());

		return rowView;
	}

}
