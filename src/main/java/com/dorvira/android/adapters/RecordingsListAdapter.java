/*
 * Shows a list of recordings, each row with the user's avatar, name, creation date, a read-only
 * rating, follow and unfollow controls and play and stop buttons. It extends
 * DorviRaPlayerListAdapter, so audio playback runs through the inherited startPlayer and
 * stopPlayer, with createPlayer supplying a RecordingPlayer; recordings that have video open
 * ShareRecordingActivity instead. Follow state is read from the local follows database on each
 * bind, and the follow buttons start a FollowTask that calls the server off the UI thread and
 * swaps the two buttons by the returned status code. Tapping the row stops playback for that
 * position and opens ShareRecordingActivity.
 */
package com.dorvira.android.adapters;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvira.android.R;
import com.dorvira.android.abstractions.PlayableListActivity;
import com.dorvira.android.activities.ShareRecordingActivity;
import com.dorvira.android.api.DorviRaApi;
import com.dorvira.android.db.controllers.FollowsBDD;
import com.dorvira.android.db.models.Follow;
import com.dorvira.android.listeners.RecordingPlayer;
import com.dorvira.android.listeners.SimplePlayer;
import com.dorvira.android.model.data.recording.Recording;
import com.dorvira.android.model.data.recording.RecordingList;
import com.dorvira.android.model.data.user.UserManager;

import java.util.List;

public class RecordingsListAdapter extends DorviRaPlayerListAdapter {

    /**
     * Request code for every ShareRecordingActivity launch from this adapter.
     */
    private static final int FINISH_RESULT = 10;

    private RecordingList mRecordings;
    /**
     * Reassigned to a new FollowsBDD on every bind of a row owned by another user, so it holds
     * only the last one opened.
     */
    private FollowsBDD followBDD;

    public RecordingsListAdapter(PlayableListActivity activity, RecordingList recordings) {
        super(activity);
        mRecordings = recordings;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        return mRecordings.size();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        return mRecordings.get(position);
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
        View v = convertView;
        ViewHolder holder;

        // The first time this row is shown, create it, by calling the
        // layout inflater on the layout "user_record_list".
        if (v == null) {

            // Inflating against parent without attaching gives the row the list's layout
            // parameters while leaving the list to add it.
            v = mInflater.inflate(R.layout.user_record_list, parent, false);
            
            holder = new ViewHolder();
            holder.userIcon = (ImageView) v.findViewById(R.id.user_icon);
            holder.recText = (TextView) v.findViewById(R.id.recording);
            holder.userName = (TextView) v
                    .findViewById(R.id.username);
            holder.ratingText = (TextView) v.findViewById(R.id.rating);
            holder.rating = (RatingBar) v.findViewById(R.id.rate);
            holder.playBtn = (ImageButton) v.findViewById(R.id.play_button);
            holder.stopBtn = (ImageButton) v.findViewById(R.id.stop_button);
            holder.follow = (LinearLayout) v.findViewById(R.id.list_follow);
            holder.unfollow = (LinearLayout) v.findViewById(R.id.list_unfollow);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        // Make row zebra style
        if (position % 2 == 0) {
            // Even positions get list_item_bg_1 and odd ones list_item_bg_2, reset on each bind
            // since recycled rows keep their old background.
            v.findViewById(R.id.track_row).setBackgroundResource(
                    R.drawable.list_item_bg_1);
        } else {
            v.findViewById(R.id.track_row).setBackgroundResource(
                    R.drawable.list_item_bg_2);
        }
        
        final ImageButton playBtn = holder.playBtn;
        final ImageButton stopBtn = holder.stopBtn;

        final int pos = position;
        final LinearLayout follow_list = holder.follow;
        final LinearLayout unfollow_list = holder.unfollow;
        
        // Hide the follow and unfollow buttons if this recording is the currently logged in user.
        if (UserManager.isLoggedInUserId(mRecordings.get(pos).userId())) {
            follow_list.setVisibility(View.GONE);
            unfollow_list.setVisibility(View.GONE);
        } else {
            // For another user, the follow button is the default and unfollow replaces it only
            // when the local database lists that user.
            follow_list.setVisibility(View.VISIBLE);
            unfollow_list.setVisibility(View.GONE);

            // The database is opened, read in full and closed again on each bind, so the row
            // reflects follows stored since its last bind.
            followBDD = new FollowsBDD(mActivity.getApplicationContext());
            followBDD.open();
            List<Follow> follows = followBDD.getAllFollows();
            followBDD.close();
            
            if (follows != null) {
                for (int i=0; i<follows.size(); i++) {
                    // A match compares the stored follow id with the recording's user id; the
                    // first match ends the scan.
                    if (follows.get(i).getId() == mRecordings.get(pos).userId()) {
                        follow_list.setVisibility(View.GONE);
                        unfollow_list.setVisibility(View.VISIBLE);
                        break;
                    }
                }
            }
        }
        
        // Follow button
        follow_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap starts a new task with the "post" method; the unfollow listener below
                // passes "delete".
                new FollowTask("post", follow_list, unfollow_list, pos).execute();
            }
        });
        
        // Unfollow button
        unfollow_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new FollowTask("delete", follow_list, unfollow_list, pos).execute();
            }
        });

        // If this is the view playing the music, show the stop button
        if (pos == positionItemPlaying && isPlaying()) {
            playBtn.setVisibility(View.GONE);
            stopBtn.setVisibility(View.VISIBLE);
        } else {
            playBtn.setVisibility(View.VISIBLE);
            stopBtn.setVisibility(View.GONE);
        }

        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Audio-only recordings play in place; a recording with video sends its info to
                // ShareRecordingActivity instead of using the list player.
                if (!mRecordings.get(pos).hasVideo())
                    startPlayer(pos, playBtn, stopBtn);
                else {

                    Intent intent = new Intent(mContext,
                            ShareRecordingActivity.class);
                    intent.putExtra("recording_obj", mRecordings.get(pos).info());
                    mActivity.startActivityForResult(intent, FINISH_RESULT);
                }
            }
        });

        stopBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stop does nothing for video recordings, since their play button never starts the
                // list player.
                if (!mRecordings.get(pos).hasVideo())
                    stopPlayer(pos);
            }
        });

        v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // If this row is the one playing, its player is paused and kept; otherwise the
                // current player is released, e.g. with row 3 playing, a tap on row 7 releases row
                // 3's player and resets the index to -1.
                stopPlayer(pos);
                Intent intent = new Intent(mContext,
                        ShareRecordingActivity.class);
                intent.putExtra("recording_obj", mRecordings.get(pos).info());
                mActivity.startActivityForResult(intent, FINISH_RESULT);
            }
        });

        // Avatar URLs containing "default_large_mob_avatar" are not loaded; the bundled default
        // images are shown instead.
        if (mRecordings.get(position).userAvatarUrl()
                .contains("default_large_mob_avatar")) {
            // A recycled view drops the avatar it showed for the layout's own image, and its tag
            // stops a load of it still under way.
            holder.userIcon.setTag(mRecordings.get(position).userAvatarUrl());
            holder.userIcon.setImageResource(R.drawable.default_user_icon);
            holder.userIcon
                    .setBackgroundResource(R.drawable.default_artist_icon);
        }
        else {

            // Load the user's avatar
            holder.userIcon.setTag(mRecordings.get(position).userAvatarUrl());
            mImageManager.DisplayImage(mRecordings.get(position).userAvatarUrl(),
                    mActivity, holder.userIcon);

        }

        Resources res = mContext.getResources();

        // The label is the resource's created-date text, a space, then the recording's date
        // string.
        holder.recText.setText(res.getString(R.string.created_date) + " "
                + mRecordings.get(position).creationDateString());

        holder.userName.setText(mRecordings.get(position).userName());

        // ratingCount both selects the plural form and fills the format argument, so a count of 1
        // and a count of 5 can use different wording.
        String rating = res.getQuantityString(R.plurals.rating_label,
                mRecordings.get(position).ratingCount(),
                mRecordings.get(position).ratingCount());
        holder.ratingText.setText(rating);
        
        // Disabled so the bar only displays the rating and a tap cannot change it.
        holder.rating.setEnabled(false);
        // rating() arrives as text and must parse as a float, e.g. "4.5" gives 4.5; parseFloat
        // throws NumberFormatException on text that is not a number.
        holder.rating.setRating(Float.parseFloat(mRecordings.get(position)
                .rating()));

        return v;
    }
    
    @Override
    protected SimplePlayer createPlayer(int position, ImageButton playBtn, ImageButton stopBtn) {
        // Called by the base class's startPlayer for a new row; the player receives the shared
        // completion listener, this row's buttons and its recording.
        return new RecordingPlayer(mActivity, mPlayerListener, playBtn, stopBtn, mRecordings.get(position));
    }
    
    /**
     * Follows or unfollows the recording's user on the server: doInBackground runs the API call
     * off the UI thread and keeps its status code, and onPostExecute then updates the buttons and
     * shows a toast on the UI thread.
     */
    private class FollowTask extends AsyncTask<Void, Void, Void> {
        /**
         * Stays -1 until doInBackground stores the API's status code.
         */
        private int statusCode = -1;
        
        private String method;
        private String userId;
        private String userName;
        private LinearLayout follow;
        private LinearLayout unfollow;
        private ViewHolder holder;
        
        public FollowTask(String submittedMethod, LinearLayout submittedFollow, LinearLayout submittedUnfollow, Integer position) {
            method = submittedMethod;
            // Name and id are read from the list when the task is built, so the request uses the
            // row's values at tap time.
            userName = mRecordings.get(position).userName();
            // The numeric user id is formatted as a decimal string for the API calls.
            userId = String.format("%d", mRecordings.get(position).userId());
            follow = submittedFollow;
            unfollow = submittedUnfollow;
            
            Log.d("FOLLOWING TASK", userName + " - " + userId);
        }
        
        @Override
        protected void onPostExecute(Void result) {
        	
        	// Status 200 shows the follow button and 201 the unfollow button, each with a toast;
        	// 403 means the user is not signed in, and any other code gives a generic retry
        	// message.
        	if(statusCode == 200){
            	follow.setVisibility(View.VISIBLE);
                unfollow.setVisibility(View.GONE);
                // Only the first word of the user name is shown, the text before the first space.
                Toast.makeText(mContext.getApplicationContext(), "You are now unfollowing " + userName.split(" ")[0], Toast.LENGTH_SHORT).show();

            } else if(statusCode == 201){
            	follow.setVisibility(View.GONE);
                unfollow.setVisibility(View.VISIBLE);
                Toast.makeText(mContext, "You are now following " + userName.split(" ")[0], Toast.LENGTH_SHORT).show();
            } else if(statusCode == 403){
                Toast.makeText(mContext, "You need to be signed in to follow someone.", Toast.LENGTH_LONG).show();
                Log.d("Following Error", String.valueOf(statusCode));
            } else {
                Toast.makeText(mContext, "Error in communicating to the server. Please, retry in few minutes. ", Toast.LENGTH_LONG).show();
                Log.d("Following Error", String.valueOf(statusCode));
            }
            return;
        }
        
        @Override
        protected Void doInBackground(Void... voids) {
            
            // Method "post" calls follow with id and name; otherwise unfollow is called with the
            // id only.
            if(method == "post") {
              statusCode = DorviRaApi.follow(mActivity, userId, userName);
            } else {
              statusCode = DorviRaApi.unfollow(mActivity, userId);
            }
            
            // Returns null because the outcome travels to onPostExecute in statusCode.
            return null;
        }
        
    }

    /**
     * Holder of view that are shown for each item
     */
    static class ViewHolder {
        ImageView userIcon;
        TextView recText;
        TextView userName;
        TextView ratingText;
        RatingBar rating;
        ImageButton playBtn;
        ImageButton stopBtn;
        LinearLayout follow;
        LinearLayout unfollow;
    }

    /**
     * Runnable pairing a bitmap with the image view that should show it.
     */
    class BitmapDisplayer implements Runnable {
        Bitmap bitmap;
        ImageView imageView;

        public BitmapDisplayer(Bitmap b, ImageView i) {
            bitmap = b;
            imageView = i;
        }

        /**
         * A null bitmap leaves the current image in place, but the view is invalidated either way
         * so it redraws.
         */
        public void run() {

            if (bitmap != null)
                imageView.setImageBitmap(bitmap);
            imageView.invalidate();
        }
    }
}
