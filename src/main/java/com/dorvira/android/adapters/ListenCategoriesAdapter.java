/*
 * Binds a list of Category items to rows showing each category's name and icon, and sends a row
 * tap to another screen. getView inflates or recycles a row, caches its child views in a
 * ViewHolder stored as the row's tag, paints alternating backgrounds and installs a click listener
 * that picks the target activity from the category name. Both targets are started with
 * startActivityForResult and request code 10, so results come back to the owning ListenActivity.
 * resetItemPlaying asks that activity for the row at positionItemPlaying so it can swap that row's
 * play and stop buttons back.
 */
package com.dorvira.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvira.android.R;
import com.dorvira.android.activities.BrowsePacksActivity;
import com.dorvira.android.activities.ListenActivity;
import com.dorvira.android.activities.ListenSongListActivity;
import com.dorvira.android.models.Category;

import java.util.List;

/**
 * Listen Categories Adapter
 */
public class ListenCategoriesAdapter extends BaseAdapter {

	/**
	 * Request code passed to every startActivityForResult call made here; the ListenActivity gets
	 * it back in its result callback.
	 */
	private static final int FINISH_RESULT = 10;
	/**
	 * Index of the row whose stop button is showing, with -1 meaning none; the only write in this
	 * class is resetItemPlaying setting it back to -1.
	 */
	private int positionItemPlaying = -1;
	private Context mContext;
	private List<Category> categories;
	private ListenActivity mActivity;
	private LayoutInflater mInflater;

	/**
	 * Constructors of the class
	 * 
	 * @param activity
	 * @param list
	 */
	public ListenCategoriesAdapter(ListenActivity activity, List<Category> list) {
		mContext = activity;
		mActivity = activity;
		// The list is kept by reference, not copied, so later changes to it show up after
		// notifyDataSetChanged.
		categories = list;
		mInflater = LayoutInflater.from(mContext);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return categories.size();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		return categories.get(position);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means no row is available for reuse, so one is inflated and its child
		// views are looked up once and cached in the holder.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.category_list_item, null);
			convertView.setClickable(true);
			convertView.setFocusable(true);
			holder = new ViewHolder();
			holder.categoryIcon = (ImageView) convertView.findViewById(R.id.icon_item);
			holder.category = (TextView) convertView.findViewById(R.id.category);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Backgrounds alternate by parity and are set on every bind because a recycled row keeps
		// its last one: position 4 gets list_item_bg_1, position 5 gets list_item_bg_2.
		if (position % 2 == 0) {
			convertView.findViewById(R.id.track_row).setBackgroundResource(
					R.drawable.list_item_bg_1);
		} else {
			convertView.findViewById(R.id.track_row).setBackgroundResource(
					R.drawable.list_item_bg_2);
		}

		final int pos = position;

		// The listener is replaced on every bind so a recycled row opens the category now at its
		// position, not the one it showed before.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent;
				// The name "Browse" opens BrowsePacksActivity in listen mode; any other name opens
				// ListenSongListActivity.
				if (categories.get(pos).getCategoryName().equals("Browse")) {
					intent = new Intent(mActivity,
							BrowsePacksActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("mode", "listen");
					intent.putExtras(bundle);
					mActivity.startActivityForResult(intent,
							FINISH_RESULT);
				} else {
					// The name picks the filter extra: My Recordings gives user, Recent Uploads
					// gives recent, Popular Recordings gives popular; any other name leaves the
					// bundle empty, so no filter is sent.
					Bundle bundle = new Bundle();
					if (categories.get(pos).getCategoryName()
							.equals("My Recordings"))
						bundle.putString("filter", "user");
					else if (categories.get(pos).getCategoryName()
							.equals("Recent Uploads"))
						bundle.putString("filter", "recent");
					else if (categories.get(pos).getCategoryName()
							.equals("Popular Recordings"))
						bundle.putString("filter", "popular");

					intent = new Intent(mActivity,
							ListenSongListActivity.class);
					intent.putExtras(bundle);
					mActivity.startActivityForResult(intent,
							FINISH_RESULT);

				}

			}

		});

		holder.category.setText(categories.get(position).getCategoryName());
		// getCategoryImage supplies a drawable resource id, applied as the icon's background
		// rather than its image.
		holder.categoryIcon.setBackgroundResource(categories.get(position)
				.getCategoryImage());
		return convertView;
	}

	/**
	 * reset Item playing
	 */
	public void resetItemPlaying() {
		// The activity maps the stored index to a row view; when it returns one, that row's play
		// button is shown and its stop button hidden before the index is cleared.
		View itemPlaying = mActivity.getViewAtPosition(positionItemPlaying);
		if (itemPlaying != null) {
			itemPlaying.findViewById(R.id.play_button).setVisibility(
					View.VISIBLE);
			itemPlaying.findViewById(R.id.stop_button).setVisibility(View.GONE);
		}
		positionItemPlaying = -1;
	}

	static class ViewHolder {
		ImageView categoryIcon;
		TextView category;

	}
}
