/*
 * Shows a list of songs as rows with cover art, title, artist, an explicit label and play and stop
 * buttons for a preview, built on the shared player logic of DorviRaPlayerListAdapter. getView
 * binds each row; play and stop call the inherited startPlayer and stopPlayer with the row
 * position, and the base class asks createPlayer for a SongPlayer when a new row starts. A tap on
 * the row or its text goes through getRowAction, which stops any playback, fetches the song's
 * track for the engine's current instrument type and opens RecordSongActivity with it.
 */
package com.dorvira.android.adapters;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.android.R;
import com.dorvira.android.activities.MyTracksActivity;
import com.dorvira.android.activities.RecordSongActivity;
import com.dorvira.android.listeners.SimplePlayer;
import com.dorvira.android.listeners.SongPlayer;
import com.dorvira.android.model.data.song.Song;
import com.dorvira.android.model.data.song.SongList;
import com.dorvira.android.model.data.track.Track;

import rx.Observer;

/**
 * myTrak Adapter to build list depending on the given songs
 */
public class MyTracksAdapter extends DorviRaPlayerListAdapter {
    private static final int FINISH_RESULT = 10;

    /**
     * Replaced by the constructor's songs argument; that list is kept by reference, not copied.
     */
    private SongList mSongs = new SongList();
    /**
     * Typed reference to the same activity the base class holds, needed for its progress-dialog
     * methods.
     */
    private MyTracksActivity mTracksActivity;

    /**
     * Constructor
     * 
     * @param activity
     * @param songs
     */
    public MyTracksAdapter(MyTracksActivity activity, SongList songs) {
        super(activity);
        mTracksActivity = activity;
        mSongs = songs;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        return mSongs.size();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        return mSongs.get(position);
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

        // With no row to reuse, one is inflated and its child views cached in a holder kept as the
        // tag, so later binds skip the lookups.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.record_list_item, null);

            convertView.setClickable(true);
            convertView.setFocusable(true);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.icon_item);
            holder.songTitle = (TextView) convertView
                    .findViewById(R.id.song_title);
            holder.singer = (TextView) convertView.findViewById(R.id.artist);
            holder.recordingNumber = (TextView) convertView
                    .findViewById(R.id.rec_num);
            holder.playBtn = (ImageButton) convertView
                    .findViewById(R.id.play_button);
            holder.stopBtn = (ImageButton) convertView
                    .findViewById(R.id.stop_button);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Make the row zebra style
        if (position % 2 == 0) {
            // Even positions get list_item_bg_1 and odd ones list_item_bg_2, set on every bind
            // because a recycled row keeps its old background.
            convertView.findViewById(R.id.track_row).setBackgroundResource(
                    R.drawable.list_item_bg_1);
        } else {
            convertView.findViewById(R.id.track_row).setBackgroundResource(
                    R.drawable.list_item_bg_2);
        }

        // Set OnClick Listener on the full row, so if the user clicks on the
        // row, the track of the song is opened for recording
        final int pos = position;
        convertView.setOnClickListener(getRowAction(pos));
        final ImageButton playBtn = holder.playBtn;
        final ImageButton stopBtn = holder.stopBtn;

        // If no previewUrl
        if (mSongs.get(pos).previewUrl().equals("null"))
            playBtn.setVisibility(View.GONE);
        else {
            // If it's the selected item playing
            if (pos == positionItemPlaying && isPlaying()) {
                // A row shows stop only when its position is the base class's playing index and
                // the playing flag is still set; the completion listener clears that flag, so a
                // row bound after a preview ends shows play again.
                playBtn.setVisibility(View.GONE);
                stopBtn.setVisibility(View.VISIBLE);
            } else {
                playBtn.setVisibility(View.VISIBLE);
                stopBtn.setVisibility(View.GONE);
            }

            // Both button listeners are rebound on every bind with this position, so after
            // recycling they act on the song the row now shows.
            playBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startPlayer(pos, playBtn, stopBtn);
                }
            });

            stopBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // stopPlayer(pos) pauses only when pos is the playing row; for any other row
                    // it releases the current player and resets the index instead.
                    stopPlayer(pos);
                }
            });
        }

        // Display the "explicit" label
        if (mSongs.get(position).explicit()) {
            // Visibility is set both ways so a recycled row does not keep the previous song's
            // label.
            convertView.findViewById(R.id.explicit).setVisibility(View.VISIBLE);
        } else {
            convertView.findViewById(R.id.explicit).setVisibility(View.GONE);
        }

        // The icon is tagged with the cover URL before DisplayImage is handed the same URL, so the
        // view carries which image it should show.
        holder.icon.setTag(mSongs.get(position).coverUrl());
        mImageManager.DisplayImage(mSongs.get(position).coverUrl(), mActivity,
                holder.icon);

        holder.songTitle.setText(mSongs.get(position).songTitle());
        holder.singer.setText("As by " + mSongs.get(position).artistName());

        // The title, artist and recording-number texts get the same row action, so a tap on any of
        // them opens the track just as a tap elsewhere on the row does.
        holder.songTitle.setOnClickListener(getRowAction(pos));

        holder.singer.setOnClickListener(getRowAction(pos));
        holder.recordingNumber.setOnClickListener(getRowAction(pos));
        
        mContext.getResources();

        return convertView;
    }

    /**
     * Row click event
     * 
     * @param pos
     *            : Item position in the list
     * @return the listener opening the song's track
     */
    public View.OnClickListener getRowAction(final int pos) {
        // Each call builds a new listener bound to pos, so every view given one acts on that song.
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The progress dialog shown here is hidden in onNext or onError, whichever the
                // fetch delivers.
                mTracksActivity.showProgressDialog("Loading...");
                // stopPlayer() passes -1, which is not a row index, so a playing row's player is
                // released and the index reset rather than paused.
                if (isPlaying())
                    stopPlayer();
                
                final Intent intent = new Intent(mContext,
                        RecordSongActivity.class);
                
                // The song's track is requested for the engine's current instrument type; the
                // subscriber below reacts to the fetched track or to an error.
                mSongs.get(pos).fetchTrack(DorviRaEngine.engine().instrumentType()).subscribe(new Observer<Track>() {

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // On failure the dialog is dismissed and no activity starts; the error is
                        // only printed.
                        mTracksActivity.hideAndDestroyProgressDialog();
                        throwable.printStackTrace();
                    }

                    @Override
                    public void onNext(Track track) {
                        // The track's info goes in the "track" extra, and RecordSongActivity is
                        // started with request code 10 so the result returns to the owning
                        // activity.
                        intent.putExtra("track", track.info());
                        mActivity.startActivityForResult(intent, FINISH_RESULT);
                        mTracksActivity.hideAndDestroyProgressDialog();
                    }
                });
            }
        };
    }
    
    @Override
    protected SimplePlayer createPlayer(int position, ImageButton playBtn, ImageButton stopBtn) {
        // Called by the base class's startPlayer when a new row starts; the player gets the shared
        // completion listener, this row's buttons and its song.
        return new SongPlayer(mActivity, mPlayerListener, playBtn, stopBtn, mSongs.get(position));
    }

    /**
     * Child views of one row, looked up once at inflation and reused through the row's tag.
     */
    static class ViewHolder {
        ImageView icon;
        TextView songTitle;
        TextView singer;
        TextView recordingNumber;
        ImageButton playBtn;
        ImageButton stopBtn;
    }
}
