/*
 * Runs a consumable in-app purchase of one track and then hands the track to the record screen.
 * setUpInAppBilling stores the track, song and helper and starts billing setup. Each later step is
 * started by the previous listener: inventory query, then either consuming a track already owned
 * or launching the purchase flow, then consumption, payload check and a server-side purchase.
 * Every listener reads the shared mTrack, mHelper, mActivity and mPayload fields, so
 * setUpInAppBilling must run first. A progress dialog covers the server call and is dismissed by a
 * message posted to mHandler.
 */
package com.dorvira.android.model.billing;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.android.model.data.song.Song;
import com.dorvira.android.model.data.track.Track;
import com.dorvira.android.model.data.user.UserManager;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class InAppPurchase {
    private final String TAG = "DorviRa";
    private Activity mActivity;
    private Track mTrack;
    private Song mSong;
    private IabHelper mHelper;
    private ProgressDialog mProgressDialog;
    // request code for the purchase flow
    private static final int RC_REQUEST = 10001;

    // SKUs for our products:
    private static final String SKU_TRACK = "consumable_track";

    /**
     * The activity hosts the purchase flow, is the context for the progress dialog, and is
     * finished once the server purchase completes.
     */
    public InAppPurchase(Activity activity) {
        mActivity = activity;
    }

    /**
     * Nothing is reported back to the caller: a failed setup is only logged, and a successful one
     * leads to the inventory query, whose listener drives the rest of the chain.
     */
    public void setUpInAppBilling(Track track, Song song, IabHelper iabHelper) {
        mTrack = track;
        mSong = song;
        mHelper = iabHelper;

        mHelper.enableDebugLogging(true);
        Log.d("DorviRa SDK", "Starting setup");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    Log.d("DorviRa SDK", "Problem settingup in-app billing: " + result);
                } else {
                    Log.d("DorviRa SDK", "Setup successful! Querying inventory!");
                    // Any exception from starting the query is only printed, so the purchase chain
                    // stops here without further notice.
                    try {
                        mHelper.queryInventoryAsync(mGotInventoryListener);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    // Listener that's called when we finish querying the items we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // A failed query returns early, so neither a consume nor a purchase flow is started.
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // Is it a failure?
            if (result.isFailure()) {
                Log.d("DorviRa SDK", "Failed to query inventory: " + result);
                return;
            }

            Log.d("DorviRa SDK", "Query inventory was successful.");

            /*
             * Check whether the track is already owned; if so consume it,
             * otherwise launch the purchase flow.
             */
            Purchase trackPurchase = inventory.getPurchase(String.valueOf(mTrack.id()));
            // The track id doubles as the product id; for a track with id 42 the lookup and the
            // purchase flow both use the string "42".
            if (trackPurchase != null) {
                Log.d("DorviRa SDK", "We have a track! let's consume it!");
                // A purchase of this track that is still owned is consumed here, so it reaches
                // provisioning through the same consume listener as a fresh purchase.
                mHelper.consumeAsync(trackPurchase, mConsumeFinishedListener);
            } else {
                Log.d("DorviRa SDK", "Nope, we don't! Let's launch the flow!");

                // RC_REQUEST tags this flow's result for the hosting activity, and mPayload is
                // attached so verifyPayload can match it after consumption.
                mHelper.launchPurchaseFlow(mActivity, String.valueOf(mTrack.id()), RC_REQUEST,
                        mPurchaseFinishedListener, mPayload);
            }
        }
    };
    // Developer payload sent with the purchase and checked on consumption
    private String mPayload = "eqMSSdCTYJOpIhNcSHEdDEnGfkNRmCiLQJtsQVFKHuHIqqcOKLxpzCsypSjnCVkbbkLASv";

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // On failure nothing is consumed and no server call is made.
            if (result.isFailure()) {
                Log.d("DorviRa SDK", "Error purchasing: " + result);
                return;
            }

            Log.d("DorviRa SDK", "Purchase went fine, Let's consume it");
            // Provisioning happens only after consumption, in mConsumeFinishedListener.
            mHelper.consumeAsync(purchase, mConsumeFinishedListener);
        }
    };
    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            if (result.isSuccess()) {
                Log.d("DorviRa SDK", "Consumption successful. Provisioning...");

                /*
                * We need to verify the purchase payload before letting the user play
                * the next bars
                */
                if (!verifyPayload(purchase)) {
                    Log.d("DorviRa SDK", "Payload check wasn't successful");
                    return;
                }

                // The dialog appears only after the payload check passes; a failed check returns
                // with the purchase already consumed and no server call made.
                showProgressDialog("Loading...");

                // The server request runs on an io thread, and results come back on the main
                // thread because the callbacks touch the dialog and start activities.
                UserManager.loggedInUser().purchase(mTrack.id(), false, purchase)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<Track>() {
                                               @Override
                                               public void onCompleted() {
                                                   // Rx delivers onNext before onCompleted, so the
                                                   // record activity is launched before this activity
                                                   // finishes.
                                                   mActivity.finish();
                                               }

                                               @Override
                                               public void onError(Throwable throwable) {
                                                   // On error the dialog is dismissed but the activity
                                                   // stays open and is not finished.
                                                   Log.d("DorviRa SDK", "Server side authentication didn't went well");
                                                   hideAndDestroyProgressDialog();
                                                   throwable.printStackTrace();
                                               }

                                               @Override
                                               public void onNext(Track track) {
                                                   hideAndDestroyProgressDialog();

                                                   // Launch record activity
                                                   DorviRaEngine.engine().launchRecordActivity(mActivity, track, false);
                                               }
                                           }
                        );
            }
            else {
                Log.d("DorviRa", "Error while consuming: " + result);
            }
        }
    };

    /**
     * The purchase's developer payload must be non-null, since equals is called on it; the check
     * passes only on an exact match with mPayload.
     */
    boolean verifyPayload(Purchase purchase) {
        String payload = purchase.getDeveloperPayload();
        Log.d("DorviRa SDK", "Purchase Payload:" + payload + " - our payload:" + mPayload);
        return payload.equals(mPayload);
    }

    //==============================================================================================
    // Help UI
    //==============================================================================================

    public synchronized void showProgressDialog(String message) {
        // A dialog is built only when none exists, so the message is set only at creation and a
        // later call reuses the earlier text. It cannot be cancelled by touch or back, so it stays
        // until hideAndDestroyProgressDialog runs.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(mActivity);
            mProgressDialog.setMessage(message);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        mProgressDialog.show();
    }

    public synchronized void hideAndDestroyProgressDialog() {
        // When no dialog is showing, nothing is sent and mProgressDialog is not cleared.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            // The background thread only sends message 0; the actual dismissal happens on
            // mHandler's thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mHandler.sendEmptyMessage(0);
                }
            }).start();
        }
    }

    // Dismisses the progress dialog on the handler's thread
    Handler mHandler = new Handler()
    {
        // The no-argument Handler binds to the looper of the thread that constructs this object,
        // so messages are handled there.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Checking again is needed because the dialog may have changed between sending and
            // handling the message.
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                try {
                    // Android throws IllegalArgumentException when the dialog's window is no
                    // longer attached; the exception is printed and the field is still cleared.
                    mProgressDialog.dismiss();
                } catch (IllegalArgumentException ex) {
                    ex.printStackTrace();
                }
                // Clearing the field makes the next showProgressDialog call build a new dialog.
                mProgressDialog = null;
            }
        }
    };
}
