/*
 * Shows a store list of featured songs that users can buy or download free, with Songs and Artists
 * tabs in the action bar on API 14 and up and layout image buttons for home, help and share on
 * older devices. The list adapter is built over AppGlobals.featuredSongs itself, and each resume
 * runs resetAdapter, which has getSongs drop songs the logged-in user already owns from that
 * shared list before the view refreshes. Paid purchases go through buyTrackAction, which keeps its
 * IabHelper in mPurchaseHelper so onActivityResult can give billing results to it first. Free
 * tracks go through downloadFreeTrack, which confirms, purchases and moves on to
 * RecordSongActivity. The screen closes with FINISH_RESULT when the "close" flag in the
 * dorvira_user_prefs preferences is set, and closeStore clears that flag.
 */
package com.dorvira.android.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.dorvira.android.DorviRaEngine;
import com.dorvira.android.R;
import com.dorvira.android.Settings;
import com.dorvira.android.adapters.StoreTrackListAdapter;
import com.dorvira.android.db.models.Pack;
import com.dorvira.android.fragments.ArtistFragment;
import com.dorvira.android.fragments.TrackListFragment;
import com.dorvira.android.listeners.TabListener;
import com.dorvira.android.model.billing.IabHelper;
import com.dorvira.android.model.billing.IabResult;
import com.dorvira.android.model.billing.InAppPurchase;
import com.dorvira.android.model.billing.Inventory;
import com.dorvira.android.model.data.song.Song;
import com.dorvira.android.model.data.song.SongList;
import com.dorvira.android.model.data.track.Track;
import com.dorvira.android.model.data.user.UserManager;
import com.dorvira.android.utils.AppGlobals;
import com.dorvira.android.utils.DialogUtils;
import com.dorvira.android.utils.ImageLoader;
import com.dorvira.android.utils.ShareUtils;
import com.dorvira.android.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Fills the hooks of PlayableTrackListActivity (getSongs, getPack, updateTrack, getViewAtPosition)
 * for the store list, and uses the inherited adapter field for the list's adapter.
 */
public class StoreTrackActivity extends PlayableTrackListActivity {

    private static String TAG = "StoreTrackActivity";
    /**
     * Result code handed to the caller before finishing, from the home button, the action bar home
     * item and closeStore.
     */
    private static final int FINISH_RESULT = 10;
    private ListView mList;

    /**
     * Dialog ids that onCreateDialog maps to warning dialogs.
     */
    private static final int DIALOG_CANNOT_CONNECT_ID = 1;
    private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;

    /**
     * Null until buyTrackAction runs; onActivityResult checks for null before passing results to
     * it.
     */
    private IabHelper mPurchaseHelper;

    private List<Song> songs = new ArrayList<Song>();

    private ImageLoader imageManager;

    /**
     * Set when the share chooser opens and cleared by the next result that billing does not take,
     * which is then passed on to the Facebook share callback.
     */
    private boolean isSharingApp = false;
    /**
     * Read from the launching intent; while true, any activity result that billing does not take
     * closes the store.
     */
    private boolean downloadFreeTrack = false;

    //These are for tabs.
    private TabListener<ArtistFragment> mArtistTabListener;
    /**
     * Both listeners are created only on API 14 and up; the artist one lets onBackPressed reach
     * the ArtistFragment that is shown.
     */
    private TabListener<TrackListFragment> mSongsTabListener;

    /**
     * Builds the list from the featured songs, or shows a message when there are none, and wires
     * the layout buttons. On API 14 and up it also hides the layout's own bar and adds the two
     * action bar tabs.
     */
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The window title is dropped only on devices without an action bar; requestWindowFeature
        // must run before setContentView.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        setContentView(R.layout.store_track_activity);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A missing extra leaves the default false.
            downloadFreeTrack = extras.getBoolean("downloadFreeTrack", false);
        }

        // Publishes this instance in AppGlobals.storeTrackActivity so code outside the activity
        // can reach it.
        AppGlobals.storeTrackActivity = StoreTrackActivity.this;

        // -- listview items
        mList = (ListView) findViewById(R.id.mylist);

        if (AppGlobals.featuredSongs != null) {
            if (AppGlobals.localePrice == "") {
                getLocalPrice();
            }
            // The adapter wraps the same global list object that getSongs later edits in place, so
            // notifyDataSetChanged is enough to show the removals.
            adapter = new StoreTrackListAdapter(this, AppGlobals.featuredSongs);
            mList.setAdapter(adapter);
        } else {
            // On this branch no adapter is set and it stays null, which resetAdapter and onDestroy
            // both check for.
            DialogUtils.showDialogWithOkButton("No track available yet for this pack.", this, true, this);
        }

        //These three buttons are used for devices without an action bar
        ImageView homeBut = (ImageView) findViewById(R.id.home);
        // Same effect as the action bar home item: the caller receives FINISH_RESULT.
        homeBut.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(FINISH_RESULT);
                finish();
            }
        });

        // Opens AboutActivity in "helpStoreTracks" mode, like the help menu item but with a
        // slide-up animation.
        ImageView helpButton = (ImageView) findViewById(R.id.help);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(StoreTrackActivity.this, AboutActivity.class);
                Bundle b = new Bundle();
                b.putString("mode", "helpStoreTracks");
                i.putExtras(b);
                StoreTrackActivity.this.startActivity(i);
                StoreTrackActivity.this.overridePendingTransition(R.anim.slide_in_up,
                        R.anim.slide_out_up);
            }
        });

        // The view with id search is used as the share button here; setting isSharingApp lets
        // onActivityResult forward the share result.
        ImageView tabBarShareButton = (ImageView) findViewById(R.id.search);
        tabBarShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isSharingApp = true;
                DialogUtils.showShareChoiceDialog(StoreTrackActivity.this);
            }
        });

        // The view with id instruction is hidden on API 14 and up, where the action bar takes over
        // its role.
        RelativeLayout classicTab = (RelativeLayout) findViewById(R.id.instruction);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            classicTab.setVisibility(View.GONE);

            // -- action bar back button
            ActionBar actionBar = getActionBar();
            // Enabling the home button makes taps on it reach onOptionsItemSelected as
            // android.R.id.home.
            actionBar.setHomeButtonEnabled(true);
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            actionBar.setTitle("Store");
            actionBar.setSubtitle("Choose songs or artists");
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.gradient_light_blue));

            // The tab texts "Songs" and "Artists" are what onBackPressed compares against, so
            // renaming a tab changes how back behaves.
            mSongsTabListener = new TabListener<TrackListFragment>(this, "", TrackListFragment.class);
            ActionBar.Tab tab = actionBar.newTab()
                    .setText("Songs")
                    .setTabListener(mSongsTabListener);
            actionBar.addTab(tab);

            mArtistTabListener = new TabListener<ArtistFragment>(this, "", ArtistFragment.class);
            tab = actionBar.newTab()
                    .setText("Artists")
                    .setTabListener(mArtistTabListener);
            actionBar.addTab(tab);
        }
    }

    // -- with an action bar (API 14+) back goes through the tabs; below it back leaves the screen
    @Override
    public void onBackPressed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (getActionBar().getSelectedTab().getText().equals("Songs")) {
                super.onBackPressed();
            } else if (getActionBar().getSelectedTab().getText().equals("Artists")) {
                // The artist fragment reports whether it used the back press itself; only when it
                // did not does the activity's default back run. A selected tab with any other text
                // makes back do nothing.
                boolean handled = ((ArtistFragment)mArtistTabListener.selectedFragment()).handleBackPressed();
                if (!handled) {
                    super.onBackPressed();
                }
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Below API 14 it returns false, so no options menu is shown; otherwise it inflates the
     * general menu and makes its search item visible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean ret = true;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ret = false;
        } else {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.general_menu, menu);
            // Connects the search action view to this activity's searchable configuration from
            // SearchManager, so queries follow that configuration.
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            SearchableInfo searchableInfo = searchManager.getSearchableInfo(getComponentName());
            SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
            menu.findItem(R.id.search).setVisible(true);
            searchView.setSearchableInfo(searchableInfo);
        }

        return ret;
    }

    /**
     * Home finishes with FINISH_RESULT, help opens AboutActivity with a sideways animation, and
     * share opens the share chooser; any other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {

            case android.R.id.home:
                setResult(FINISH_RESULT);
                finish();
                break;
            case R.id.menu_help:
                Intent i = new Intent(this, AboutActivity.class);
                Bundle b = new Bundle();
                b.putString("mode", "helpStoreTracks");
                i.putExtras(b);
                startActivity(i);
                overridePendingTransition(R.anim.right_to_left2, R.anim.left_to_right2);
                break;
            case R.id.menu_share:
                isSharingApp = true;
                DialogUtils.showShareChoiceDialog(this);
                break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    /**
     * Stops playback and the store adapter's own work before destroying the adapter; the cast is
     * needed because stop belongs to StoreTrackListAdapter. It is skipped when no adapter was ever
     * built.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (adapter != null) {
            adapter.stopPlayer();
            ((StoreTrackListAdapter)adapter).stop();
            adapter.destroy();
        }
    }

    /** Reloads the store songs and refreshes the list.
     * @param initBilling
     */
    public void resetAdapter(boolean initBilling) {
        // Without featured songs onCreate made no list, so there is nothing to reload.
        if (adapter == null) return;
        //Now reload the track library.
        this.getSongs();
        // getSongs edits the adapter's list in place, so the list only needs to be told that its
        // data changed.
        adapter.notifyDataSetChanged();
    }

    /**
     * For each track of the logged-in user, scans the featured songs and removes the first song
     * whose id equals the track's songId, then moves on to the next track, so each track removes
     * at most one song. Example: tracks with songIds [5] and featured ids [3, 5, 7] remove index 1
     * and leave [3, 7]. It changes the global list in place and returns that same list.
     */
    @Override
    public SongList getSongs () {

        //first remove the tracks that exist in the user's account.
        Log.e("DorviRa SDK", "getSongs - let's remove the user's tracks");
        if (UserManager.loggedInUser().tracks().size() > 0) {
            Log.e("DorviRa SDK", "getSongs - the user has tracks");
            for (int i = 0; i < UserManager.loggedInUser().tracks().size(); i++) {
                Log.e("DorviRa SDK", "getSongs - track for song " + UserManager.loggedInUser().tracks().get(i).songId());
                for (int j = 0; j < AppGlobals.featuredSongs.size(); j++) {
                    Log.e("DorviRa SDK", "getSongs - song " + AppGlobals.featuredSongs.get(j).id());
                    if (UserManager.loggedInUser().tracks().get(i).songId() == AppGlobals.featuredSongs.get(j).id()) {
                        AppGlobals.featuredSongs.remove(j);
                        Log.e("DorviRa SDK", "getSongs - remove ");
                        break;
                    }
                }
            }
        }

        return AppGlobals.featuredSongs;
    }

    /**
     * The store list is not tied to a pack, so no pack is returned.
     */
    @Override
    public Pack getPack(){
        return null;
    }


    @Override
    public void updateTrack() {

    }

    /**
     * Builds the dialog for one of the two ids above; any other id gives null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch (id) {
            case DIALOG_CANNOT_CONNECT_ID:
                dialog = createDialog(R.string.cannot_connect_title, R.string.cannot_connect_message);
                break;
            case DIALOG_BILLING_NOT_SUPPORTED_ID:
                dialog = createDialog(R.string.billing_not_supported_title, R.string.billing_not_supported_message);
                break;
        }

        return dialog;
    }

    /**
     * Builds a warning dialog that the back key cannot dismiss. OK just closes it, and the
     * learn-more button opens the help URL, localized once when the dialog is built, through an
     * ACTION_VIEW intent.
     */
    private Dialog createDialog(int titleId, int messageId) {

        String helpUrl = replaceLanguageAndRegion(getString(R.string.help_url));
        Log.i("PS Store", helpUrl);

        final Uri helpUri = Uri.parse(helpUrl);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(titleId).setIcon(android.R.drawable.stat_sys_warning).setMessage(messageId)
                .setCancelable(false).setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(R.string.learn_more, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, helpUri);
                        startActivity(intent);
                    }
                });

        return builder.create();
    }

    /**
     * Fills the placeholders from the default locale in lower case. Example: with locale fr_CA,
     * "help/%lang%-%region%" becomes "help/fr-ca"; a string with neither placeholder comes back
     * unchanged.
     */
    private String replaceLanguageAndRegion(String str) {
        // Substitute language and or region if present in string
        if (str.contains("%lang%") || str.contains("%region%")) {
            Locale locale = Locale.getDefault();
            str = str.replace("%lang%", locale.getLanguage().toLowerCase());
            str = str.replace("%region%", locale.getCountry().toLowerCase());
        }
        return str;
    }

    /**
     * Maps an adapter position to its on-screen row after subtracting header views. It returns
     * null for positions scrolled off screen, since only visible rows exist as children of the
     * list.
     */
    @Override
    public View getViewAtPosition(int wantedPosition) {
        final int firstPosition = mList.getFirstVisiblePosition() - mList.getHeaderViewsCount(); // This is the same as child #0
        final int wantedChild = wantedPosition - firstPosition;

        View wantedView = null;
        // Say, first visible position is 8, you want position 10, wantedChild will now be 2
        // So that means your view is child #2 in the ViewGroup:
        if (wantedChild >= 0 && wantedChild < mList.getChildCount()) {
            wantedView = mList.getChildAt(wantedChild);
        }
        return wantedView;
    }

    /**
     * Billing gets the result first. Only when billing does not handle it does the activity close
     * the store if needed and forward any pending share result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // Pass on the activity result to the helper for handling
        Boolean result = mPurchaseHelper != null && mPurchaseHelper.handleActivityResult(requestCode, resultCode, data);
        if (!result) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
            Log.d(TAG, "Nothing to do!!! result was: " + result);

            SharedPreferences modulePrefs = getSharedPreferences(
                    "dorvira_user_prefs", MODE_PRIVATE);
            boolean close = modulePrefs.getBoolean("close", false);
            // With the downloadFreeTrack extra set, any such result closes the store, even when
            // "close" is false.
            if(close || downloadFreeTrack){
                closeStore(modulePrefs);
            }

            // The flag is cleared first so only the first result after sharing is forwarded, and
            // only when it carries data.
            if (isSharingApp) {
                isSharingApp = false;
                if (data != null) {
                    ShareUtils.facebookCallback(requestCode, resultCode, data);
                }
            }

        }
        else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }

    }

    /**
     * Starts an analytics session that onStop ends, so the two calls stay paired per visible
     * period.
     */
    @Override public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
    }

    @Override public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * Also runs right after onCreate, so the featured list is filtered by the user's tracks before
     * it is first shown.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Home on a screen that gives the store no result (a song sung from the search results)
        // sets "close" too, so the store acts on it here as well.
        SharedPreferences modulePrefs = getSharedPreferences("dorvira_user_prefs", MODE_PRIVATE);
        if (modulePrefs.getBoolean("close", false)) {
            closeStore(modulePrefs);
        }

        // Reload the store songs when coming back to the screen.
        resetAdapter(true);
    }

    /**
     * Clears the "close" flag and writes it at once with commit before finishing, so the next
     * store screen does not close itself on resume.
     */
    private void closeStore(SharedPreferences modulePrefs) {
        SharedPreferences.Editor prefEdit = modulePrefs.edit();
        prefEdit.putBoolean("close", false);
        prefEdit.commit();

        setResult(FINISH_RESULT);
        finish();
    }

    /**
     * Uses one featured song, the one at index 1, as a sample product. It fetches that song's
     * track for the engine's current instrument type, sets up a separate billing helper, asks for
     * details of that track id as a SKU, and stores the returned price string in
     * AppGlobals.localePrice.
     */
    private void getLocalPrice() {

        final IabHelper mHelper = new IabHelper(getApplicationContext(), Settings.inAppLicense);

        final ArrayList<String> additionalSkuList = new ArrayList<String>();
        AppGlobals.featuredSongs.get(1).fetchTrack(DorviRaEngine.engine().instrumentType())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Observer<Track>() {
                @Override public void onCompleted() { }
                @Override public void onError(Throwable e) { e.printStackTrace(); }
                @Override public void onNext(final Track track) {
                    additionalSkuList.add(String.valueOf(track.id()));

                    // Setup completes asynchronously; the inventory query is only sent after it
                    // succeeds, and a failure is just logged.
                    mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                        public void onIabSetupFinished(IabResult result) {
                            Log.d(TAG, "Setup finished.");

                            if (!result.isSuccess()) {
                                // Oh noes, there was a problem.
                                Log.d("DorviRa SDK", "Problem settingup in-app billing: " + result);
                            } else {

                                // Hooray, IAB is fully set up. Now, let's get an inventory of stuff we own.
                                Log.d("DorviRa SDK", "Setup successful! Querying inventory!");

                                try {
                                    // The SKU list holds only the sample track id, added in onNext
                                    // just above.
                                    mHelper.queryInventoryAsync(true, additionalSkuList, new IabHelper.QueryInventoryFinishedListener() {
                                        public void onQueryInventoryFinished(IabResult purchaseResult, Inventory inv) {
                                            // The price comes from the SKU details for the track
                                            // id; the helper is then disposed because it exists
                                            // only for this one query.
                                            AppGlobals.localePrice = inv.getSkuDetails(String.valueOf(track.id())).getPrice();
                                            if (AppGlobals.localePrice != "") { mHelper.dispose(); }
                                        }
                                    });
                                } catch (Exception e) { e.printStackTrace(); }

                            }
                        }
                    });
                }
            });
    }

    /**
     * A new helper is made for each purchase and kept in mPurchaseHelper so the purchase flow's
     * activity result reaches it through onActivityResult. InAppPurchase gets the track, its song
     * and the helper.
     */
    public void buyTrackAction(Track track) {
        InAppPurchase setPurchase = new InAppPurchase(this);
        mPurchaseHelper = new IabHelper(this, Settings.inAppLicense);
        setPurchase.setUpInAppBilling(track, track.song(), mPurchaseHelper);
    }

    /**
     * Acts only for a logged-in user; otherwise nothing is shown. After the user confirms, it
     * claims the track as a free purchase, saves the track info in the intent and redeems the
     * user's free track, then opens RecordSongActivity and closes the store.
     */
    public void downloadFreeTrack(final Track track){

        if(UserManager.isUserLoggedIn()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Do you want to download this free track?")
                    .setCancelable(true)
                    .setPositiveButton("Yes",
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int id) {

                                    // The progress dialog appears before the connection check, so
                                    // the offline branch has to hide it again.
                                    showProgressDialog("Loading....");

                                    if(Utils.checkInternetConnection(StoreTrackActivity.this)) {

                                        final Intent intent = new Intent(
                                                StoreTrackActivity.this,
                                                RecordSongActivity.class);

                                        // Results are delivered on the main thread, because the
                                        // callbacks touch dialogs and start an activity.
                                        UserManager.loggedInUser().purchase(track.id(), false)
                                               .observeOn(AndroidSchedulers.mainThread())
                                               .subscribe(new rx.Observer<Track>() {

                                                   @Override
                                                   public void onCompleted() {
                                                       // onNext has already put the track info into the
                                                       // intent, so RecordSongActivity starts with it; the
                                                       // store then finishes.
                                                       hideAndDestroyProgressDialog();
                                                       startActivity(intent);
                                                       finish();
                                                   }

                                                   @Override
                                                   public void onError(Throwable throwable) {
                                                       // On failure the store stays open and the user can
                                                       // try again.
                                                       hideAndDestroyProgressDialog();
                                                       throwable.printStackTrace();
                                                       Toast.makeText(getApplicationContext(), "There is some problem with your connection. Please retry shortly.", Toast.LENGTH_LONG).show();
                                                   }

                                                   @Override
                                                   public void onNext(Track track) {
                                                       intent.putExtra("track", track.info());
                                                       UserManager.loggedInUser()
                                                               .redeemFreeTrack();
                                                   }
                                               });

                                    }else{
                                        hideAndDestroyProgressDialog();
                                        Toast.makeText(getApplicationContext(), "No internet connection.", Toast.LENGTH_LONG).show();
                                    }

                                }
                            })
                    .setNegativeButton("No",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
        }

    }
}
