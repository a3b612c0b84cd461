/*
 * Base activity that keeps one progress dialog for its subclasses and, on every start, tries to
 * log the user back in. The show methods build the dialog only when mProgressDialog is null, and
 * the setters touch it only when it exists. hideAndDestroyProgressDialog posts to mHandler, which
 * dismisses the dialog and nulls the field so the next show builds a new one.
 */
package com.dorvira.android.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.android.model.data.user.User;
import com.dorvira.android.model.data.user.UserManager;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;

public class DorviRaActivity extends Activity 
{
    private ProgressDialog mProgressDialog = null;

    /**
     * Built without a looper argument, so it binds to the looper of the thread that constructs the
     * activity (the main thread). A message sent from any thread is handled there.
     */
    Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            if (mProgressDialog != null && mProgressDialog.isShowing())
            {
                try
                {
                    // dismiss throws IllegalArgumentException when the dialog's window is no
                    // longer attached. The error is only printed, and the field is still cleared.
                    mProgressDialog.dismiss();
                }
                catch(IllegalArgumentException e)
                {
                    e.printStackTrace();
                }

                mProgressDialog = null;
            }
        }
    };

    @Override
    protected void onStart() 
    {
        super.onStart();

        checkUser();
    }

    public synchronized void showProgressDialog(String message)
    {
        // An existing dialog is reused as it is: showing "A" and then "B" keeps "A", because the
        // message is set only when the dialog is created.
        if (mProgressDialog == null)
        {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(message);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }

        mProgressDialog.show();
    }

    /**
     * Unlike the spinner variant, setCancelable(false) is not called, so the user can cancel and
     * cancelListener runs. max and style apply only to a newly built dialog.
     */
    public synchronized void showProgressDialog(String message, int max, DialogInterface.OnCancelListener cancelListener)
    {
        if (mProgressDialog == null)
        {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(message);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setOnCancelListener(cancelListener);
            mProgressDialog.setMax(max);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        }

        mProgressDialog.show();
    }

    public synchronized void setProgressDialogText(String message)
    {
        if (mProgressDialog != null)
        {
            mProgressDialog.setMessage(message);
        }
    }

    public synchronized void setProgressDialogProgress(int progress)
    {
        if (mProgressDialog != null)
        {
            mProgressDialog.setProgress(progress);
        }
    }

    public boolean progressDialogIsShowing()
    {
        return mProgressDialog != null && mProgressDialog.isShowing();
    }

    public synchronized void hideAndDestroyProgressDialog()
    {
        if (mProgressDialog != null && mProgressDialog.isShowing())
        {
            // A new thread only sends an empty message, and mHandler performs the dismiss. Nothing
            // happens when no dialog is showing.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    mHandler.sendEmptyMessage(0);
                }
            }).start();
        }
    }

    public void checkUser()
    {
        // A login is tried only when no user is logged in and both the email and the password are
        // stored. The User result is ignored, and both completion and error hide the dialog.
        if(!UserManager.isUserLoggedIn())
        {
            SharedPreferences prefs = DorviRaEngine.engine().sharedPreferences();

            String password = prefs.getString("password", null);
            String email = prefs.getString("email", null);

            if(email!=null && password!=null)
            {
                UserManager.login(email,password).observeOn(AndroidSchedulers.mainThread()).
                        subscribe(new Observer<User>(){

                            @Override
                            public void onCompleted() {
                                hideAndDestroyProgressDialog();
                            }

                            @Override
                            public void onError(Throwable e)
                            {
                                hideAndDestroyProgressDialog();
                                e.printStackTrace();
                            }

                            @Override
                            public void onNext(User userResponse){}
                        });
            }
        }
    }

}
