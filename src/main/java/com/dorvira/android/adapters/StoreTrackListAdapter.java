/*
 * Builds one row per song for a store or browse track list and wires each row to preview playback
 * and to a free download or a purchase. getView inflates a store or browse layout depending on
 * storeMode, binds cover, artist, title and explicit badge, and shows play or stop buttons from
 * the base class's positionItemPlaying and isPlaying(). Clicking a row stops playback, fetches the
 * song's Track for the engine's instrument type and hands it to the hosting StoreTrackActivity or
 * SearchResultsActivity. In store mode a second fetch fills the price tag, showing "Free" when the
 * logged-in user has a free track left and a fallback price otherwise.
 */
package com.dorvira.android.adapters;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.android.R;
import com.dorvira.android.activities.PlayableTrackListActivity;
import com.dorvira.android.activities.SearchResultsActivity;
import com.dorvira.android.activities.StoreTrackActivity;
import com.dorvira.android.listeners.SimplePlayer;
import com.dorvira.android.listeners.SongPlayer;
import com.dorvira.android.model.data.song.Song;
import com.dorvira.android.model.data.song.SongList;
import com.dorvira.android.model.data.track.Track;
import com.dorvira.android.model.data.user.UserManager;
import com.dorvira.android.purchase.BillingService;
import com.dorvira.android.utils.AppGlobals;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;

public class StoreTrackListAdapter extends DorviRaPlayerListAdapter {

    public static final int DIALOG_CANNOT_CONNECT_ID = 1;
    private static final String TAG = "DorviRa Store";
    public static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
    private static final int FINISH_RESULT = 10;
    private boolean storeMode = true;
    private String mPayloadContents = null;
    private BillingService mBillingService;
    private List<Song> mSongs;
    private NumberFormat currency = NumberFormat.getCurrencyInstance(Locale.getDefault());

    /**
     * priceTag and price are bound only for the store layout and stay null for browse rows.
     */
    class ViewHolder {
        ImageView coverTrack;
        TextView artistName;
        TextView songTitle;
        TextView price;
        ImageButton playBtn;
        ImageButton stopBtn;
        LinearLayout priceTag;
        ProgressBar progressBar;
    }

    /**
     * Only stores the flag; it takes effect for rows built by later getView calls.
     */
    public void setStoreMode(boolean newMode) {
        storeMode = newMode;
    }

    public StoreTrackListAdapter(final PlayableTrackListActivity activity, SongList songs) {
        super(activity);
        mSongs = songs;
    }

    private PlayableTrackListActivity activity() {
        return ((PlayableTrackListActivity) mActivity);
    }

    @Override
    public int getCount() {
        return mSongs.size();
    }

    @Override
    public Object getItem(int position) {
        return mSongs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are list positions, not song ids.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView;

        if (storeMode) {
            rowView = mInflater.inflate(R.layout.store_track_list_item, null);
        } else {
            rowView = mInflater.inflate(R.layout.browse_tracks_list_item, null);
        }

        rowView.setClickable(true);
        rowView.setFocusable(true);

        final ViewHolder holder = new ViewHolder();
        holder.coverTrack = (ImageView) rowView.findViewById(R.id.icon_item);
        holder.artistName = (TextView) rowView.findViewById(R.id.artist);
        holder.songTitle = (TextView) rowView.findViewById(R.id.song_title);
        holder.playBtn = (ImageButton) rowView.findViewById(R.id.play_button);
        holder.stopBtn = (ImageButton) rowView.findViewById(R.id.stop_button);
        holder.progressBar = (ProgressBar) rowView.findViewById(R.id.progressBar1);

        // Only the store layout has the price views, so they are looked up only in store mode.
        if (storeMode) {
            holder.priceTag = (LinearLayout) rowView.findViewById(R.id.tag);
            holder.price = (TextView) rowView.findViewById(R.id.price);
        }
        rowView.setTag(holder);

        // Even and odd rows alternate between two background drawables.
        if (position % 2 == 0)
            rowView.findViewById(R.id.track_row).setBackgroundResource(R.drawable.list_item_bg_1);
        else
            rowView.findViewById(R.id.track_row).setBackgroundResource(R.drawable.list_item_bg_2);


        final int pos = position;
        final ImageButton playBtn = holder.playBtn;
        final ImageButton stopBtn = holder.stopBtn;
        final ProgressBar progressBar = holder.progressBar;
        // A preview URL equal to the text "null" means there is no preview, so the play button is
        // hidden and no listeners are attached.
        if (mSongs.get(pos).previewUrl().equals("null")) {
            holder.playBtn.setVisibility(View.GONE);
        } else {
            // Rows are rebuilt on every call, so the play/stop state comes from
            // positionItemPlaying and isPlaying() rather than from the view.
            if (pos == positionItemPlaying && isPlaying()) {
                playBtn.setVisibility(View.GONE);
                stopBtn.setVisibility(View.VISIBLE);
            } else {
                playBtn.setVisibility(View.VISIBLE);
                stopBtn.setVisibility(View.GONE);
            }
            // The click handlers pass this row's position to the base class's startPlayer and
            // stopPlayer, which track the playing row.
            playBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startPlayer(pos, playBtn, stopBtn);

                }
            });
            stopBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stopPlayer(pos);
                }
            });
        }

        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any playing preview is stopped before the track for the clicked row is fetched.
                stopPlayer();

                final Song song = mSongs.get(pos);

                // The Track is fetched for the engine's current instrument type; its result
                // decides between a free download and a purchase.
                song.fetchTrack(DorviRaEngine.engine().instrumentType())
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<Track>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable throwable) {
                                throwable.printStackTrace();
                                Log.d(TAG, "Something this wiked way comes...");
                            }

                            @Override
                            public void onNext(Track track) {
                                // A user with a free track left downloads this one for free;
                                // otherwise the purchase flow starts. Only StoreTrackActivity and
                                // SearchResultsActivity are handled, and any other host activity
                                // ignores the click.
                                if (UserManager.loggedInUser().hasFreeTrack()) {
                                    if (mActivity instanceof StoreTrackActivity) {
                                        ((StoreTrackActivity) mActivity).downloadFreeTrack(track);
                                    } else if (mActivity instanceof SearchResultsActivity) {
                                        ((SearchResultsActivity) mActivity).downloadFreeTrack(track);
                                    }
                                } else {
                                    if (mActivity instanceof StoreTrackActivity) {
                                        ((StoreTrackActivity) mActivity).buyTrackAction(track);
                                    } else if ((mActivity instanceof SearchResultsActivity)) {
                                        ((SearchResultsActivity) mActivity).buyTrackAction(track);
                                    }
                                }
                            }
                        });
            }
        });

        holder.coverTrack.setTag(mSongs.get(position).coverUrl());
        mImageManager.DisplayImage(mSongs.get(position).coverUrl(), mActivity, holder.coverTrack);

        // The artist name is shown with the fixed prefix "As by ".
        holder.artistName.setText("As by " + mSongs.get(position).artistName());
        holder.songTitle.setText(mSongs.get(position).songTitle());

        // The explicit marker is only ever made visible; since every row is newly inflated,
        // nothing from another song needs hiding.
        if (mSongs.get(position).explicit())
            rowView.findViewById(R.id.explicit).setVisibility(View.VISIBLE);


        // Fill in the price once the track is available
        mSongs.get(position).fetchTrack(DorviRaEngine.engine().instrumentType())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Track>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable throwable) {
                        throwable.printStackTrace();
                    }

                    @Override
                    public void onNext(Track track) {
                        // The price is set only in store mode because holder.price is null for
                        // browse rows.
                        if (storeMode) {
                            if (UserManager.loggedInUser().hasFreeTrack()) {
                                holder.price.setText("Free");
                            } else {
                                String localePrice = "";
                                // A non-empty AppGlobals.localePrice is shown as is; otherwise a
                                // fixed fallback is chosen from the default locale's currency
                                // symbol, giving "£0.69" for a pound symbol and "$0.99" for any
                                // other.
                                if (!"".equals(AppGlobals.localePrice)) {
                                    localePrice = AppGlobals.localePrice;
                                } else {
                                    NumberFormat pf = DecimalFormat.getCurrencyInstance(Locale.getDefault());
                                    if (!pf.getCurrency().getSymbol().equals("£")) {
                                        localePrice = "$0.99";
                                    } else {
                                        localePrice = "£0.69";
                                    }
                                }

                                holder.price.setText(localePrice);
                            }
                        }
                    }
                });

        return rowView;
    }

    public void stop() {

    }

    @Override
    public void destroy() {
        super.destroy();
        System.out.println("========== Destroy");
    }

    @Override
    protected SimplePlayer createPlayer(int position, ImageButton playBtn, ImageButton stopBtn) {
        // The new player is kept in mPlayer as well as returned, so the adapter holds a reference
        // to the current player.
        mPlayer = new SongPlayer(mActivity, mPlayerListener, playBtn, stopBtn, mSongs.get(position));
        return mPlayer;
    }
}
