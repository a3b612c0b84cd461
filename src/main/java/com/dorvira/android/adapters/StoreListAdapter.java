/*
 * Shows a list of store or browse rows, one per artist song from the hosting activity, optionally
 * preceded by a single "Free Tracks" row. In store mode the constructor reads the free tracks from
 * TrackBDD; a non-null list makes getCount, getItem and getView reserve room for that extra row.
 * Clicking a row opens StoreTrackActivity, MyTracksActivity or BrowseTrackActivity, chosen by
 * storeMode and the string set through setMode. The opened activity is started for a result with
 * request code FINISH_RESULT, so the hosting activity receives its outcome.
 */
package com.dorvira.android.adapters;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvira.android.R;
import com.dorvira.android.activities.BrowseTrackActivity;
import com.dorvira.android.activities.MyTracksActivity;
import com.dorvira.android.activities.PlayableTrackListActivity;
import com.dorvira.android.activities.StoreTrackActivity;
import com.dorvira.android.db.controllers.TrackBDD;
import com.dorvira.android.db.models.OldTrack;
import com.dorvira.android.listeners.SimplePlayer;
import com.dorvira.android.listeners.SongPlayer;
import com.dorvira.android.model.data.song.Song;

import java.util.List;

public class StoreListAdapter extends DorviRaPlayerListAdapter {

    private List<Song> mSongs;
    private static final int FINISH_RESULT = 10;
    private boolean storeMode = true;
    private String mode = "";
    /**
     * Stays null outside store mode; once non-null, even when empty, getCount counts one extra row
     * for it.
     */
    private List<OldTrack> freeTracks = null;

    public StoreListAdapter(PlayableTrackListActivity activity, boolean isStore) {
        super(activity);
        mSongs = activity.getSongs();
        storeMode = isStore;

        if (isStore) {
            // The database is opened, read and closed inside the constructor, so the list is a
            // snapshot taken when the adapter is created.
            TrackBDD tbdd = new TrackBDD(mContext);
            tbdd.open();
            freeTracks = tbdd.getFreeTracks();
            tbdd.close();
        }
    }

    public void setMode(String newMode) {
        mode = newMode;
    }

    @Override
    public int getCount() {
        // Example: 5 songs with free tracks loaded gives 6 rows; free tracks with a null song list
        // gives 1 row.
        int n = 0;

        if (mSongs != null) {
            n = mSongs.size();
        }
        if (freeTracks != null) {
            if (mSongs != null)
                n++;
            else
                n = 1;
        }
        return n;
    }

    @Override
    public Object getItem(int position) {
        // Positions below freeTracks.size() return OldTrack entries and later ones are offset;
        // with 3 free tracks, position 4 returns song 1.
        if (freeTracks != null) {
            if (position < freeTracks.size())
                return freeTracks.get(position);
            else
                return mSongs.get(position - freeTracks.size());
        } else
            return mSongs.get(position);
    }

    @Override
    public long getItemId(int position) {
        if (freeTracks != null) {
            if (position < freeTracks.size())
                return freeTracks.get(position).getId();
            else
                return mSongs.get(position - freeTracks.size()).id();
        } else
            return mSongs.get(position).id();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView;

        // With the free row present, row 0 is that row and row n shows song n-1, e.g. row 3 shows
        // mSongs.get(2).
        int pos = position;
        if (freeTracks != null) {
            pos = pos - 1;
        }

        // A fresh row is inflated on every call and convertView is ignored, so no state carries
        // over from a recycled row.
        rowView = mInflater.inflate(R.layout.store_pack_list_item, null);

        rowView.setClickable(true);
        rowView.setFocusable(true);

        final ViewHolder holder = new ViewHolder();
        holder.iconPack = (ImageView) rowView.findViewById(R.id.icon_pack);
        holder.packName = (TextView) rowView.findViewById(R.id.pack_name);

        rowView.setTag(holder);

        // Even and odd rows alternate between two background drawables.
        if (position % 2 == 0)
            rowView.findViewById(R.id.track_row).setBackgroundResource(R.drawable.list_item_bg_1);
        else
            rowView.findViewById(R.id.track_row).setBackgroundResource(R.drawable.list_item_bg_2);

        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i;
                // Store rows always go to StoreTrackActivity; otherwise mode "recordings" picks
                // MyTracksActivity and any other mode picks BrowseTrackActivity.
                if (storeMode == true) {
                    i = new Intent(mContext, StoreTrackActivity.class);
                } else {
                    if (mode.equals("recordings")) {
                        i = new Intent(mContext, MyTracksActivity.class);
                    } else {
                        i = new Intent(mContext, BrowseTrackActivity.class);
                        // A browse row stands for the songs of its artist.
                        i.putExtra("pack_id", (long) mSongs.get(position).artistId());
                    }
                }
                Bundle params = new Bundle();
                // Only the free row in store mode and browse rows carry a pack id.
                if (storeMode == true && position == 0 && freeTracks != null && position < freeTracks.size()) {
                    // pack id that selects the free tracks list
                    params.putLong("pack_id", -10L);
                }
                i.putExtras(params);
                mActivity.startActivityForResult(i, FINISH_RESULT);

            }
        });

        // The free row is drawn only when the free track list holds at least one entry.
        if (position == 0 && freeTracks != null && position < freeTracks.size()) {
            holder.iconPack.setImageResource(R.drawable.packs);
            holder.packName.setText("Free Tracks");
        } else {
            // The cover URL is set as the icon's tag and then handed to mImageManager, which loads
            // the image into that icon.
            holder.iconPack.setTag(mSongs.get(pos).coverUrl());
            mImageManager.DisplayImage(mSongs.get(pos).coverUrl(), mActivity, holder.iconPack);

            holder.packName.setText(mSongs.get(pos).artistName());
        }

        return rowView;
    }

    @Override
    protected SimplePlayer createPlayer(int position, ImageButton playBtn, ImageButton stopBtn) {
        return new SongPlayer(mActivity, mPlayerListener, playBtn, stopBtn, mSongs.get(position));
    }

    class ViewHolder {
        ImageView iconPack;
        TextView packName;
    }
}
