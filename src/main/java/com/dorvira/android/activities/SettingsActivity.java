/*
 * Edits the logged-in user's profile through UserManager. Every server call is an Rx Observable
 * handed to send, which shows a progress dialog, observes on the main thread and toasts the
 * result. A user counts as logged in only when they are not a free user, so free users get the
 * login form. The avatar picker replies through onActivityResult, which copies the image into the
 * cache before uploading it. Logging out restarts the app at the splash screen in a fresh task.
 */
package com.dorvira.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dorvira.android.R;
import com.dorvira.android.model.data.user.User;
import com.dorvira.android.model.data.user.UserManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The user's profile: name, e-mail and password, avatar, password reset and log out. With nobody
 * logged in, Save logs in instead. With the extra "close" it finishes with RESULT_OK once saved or
 * logged in; going home gives FINISH_RESULT.
 */
public class SettingsActivity extends DorviRaActivity
{
	/**
	 * Result code set when the user leaves through the home button. It is distinct from RESULT_OK,
	 * which marks a save or login that succeeded.
	 */
	private static final int FINISH_RESULT = 10;
	/**
	 * Request code that identifies the image picker's reply in onActivityResult.
	 */
	private static final int AVATAR_REQUEST = 2;

	/**
	 * Set from the "close" extra. When true, the first successful request finishes the screen.
	 */
	private boolean mClose;
	private EditText mName, mEmail, mPassword;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(R.string.settings);

		mClose = getIntent().getBooleanExtra("close", false);
		mName = (EditText) findViewById(R.id.edit_screen_name);
		mEmail = (EditText) findViewById(R.id.signin_email);
		mPassword = (EditText) findViewById(R.id.edit_password);
		// Free users count as logged out here, so their fields start empty and they see the login
		// form.
		if (isLoggedIn())
		{
			mName.setText(UserManager.loggedInUser().name());
			mEmail.setText(UserManager.loggedInUser().email());
		}
		else
		{
			// Photo, password reset and log out need a logged-in account, so they are hidden.
			for (int id : new int[] { R.id.change_photo, R.id.textinfo, R.id.LoginButton })
				findViewById(id).setVisibility(View.GONE);
		}

		findViewById(R.id.update_but).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// An empty password becomes null. For a logged-in user it is passed to update as
				// null; for a login, the check below rejects it.
				String password = mPassword.getText().length() == 0 ? null : mPassword.getText().toString();
				// A logged-in user must give an e-mail and a name; anyone else must give an e-mail
				// and a password. For example, a logged-in user with an empty password passes, but
				// a guest with an empty password does not.
				if (mEmail.getText().length() == 0 || (isLoggedIn() ? mName.getText().length() == 0 : password == null))
				{
					Toast.makeText(SettingsActivity.this, "Please fill in every field.", Toast.LENGTH_LONG).show();
					return;
				}
				// The same fields drive two requests: an update for a logged-in user and a login
				// otherwise.
				send(isLoggedIn() ? UserManager.loggedInUser().update(mName.getText().toString(), mEmail.getText().toString(), password)
						: UserManager.login(mEmail.getText().toString(), password), "Your profile is saved.");
			}
		});

		findViewById(R.id.change_photo).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), AVATAR_REQUEST);
			}
		});

		findViewById(R.id.textinfo).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Uses the e-mail currently in the field. Only this request is also subscribed on
				// the io scheduler; send adds main-thread observation as for the others.
				send(UserManager.loggedInUser().resetEmail(mEmail.getText().toString()).subscribeOn(Schedulers.io()), "A password reset e-mail is on its way.");
			}
		});

		findViewById(R.id.LoginButton).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Bypasses send, so no progress dialog appears. Only onNext and onError act.
				UserManager.logout().observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>()
				{
					public void onCompleted()
					{
					}

					public void onError(Throwable throwable)
					{
						Toast.makeText(SettingsActivity.this, "Could not log out: " + throwable, Toast.LENGTH_LONG).show();
					}

					public void onNext(String response)
					{
						// Clearing the task drops every screen of the session, so Back cannot
						// return to them after logout.
						startActivity(new Intent(SettingsActivity.this, SplashScreenActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
						finish();
					}
				});
			}
		});

		findViewById(R.id.help).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				startActivity(new Intent(SettingsActivity.this, AboutActivity.class).putExtra("mode", "helpSettings"));
			}
		});
	}

	private boolean isLoggedIn()
	{
		// Short-circuiting means loggedInUser is consulted only once isUserLoggedIn is true.
		return UserManager.isUserLoggedIn() && !UserManager.loggedInUser().isAFreeUser();
	}

	private void send(Observable<?> request, final String done)
	{
		// Whichever of onCompleted or onError ends the stream hides the dialog.
		showProgressDialog("Loading...");
		request.observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Object>()
		{
			public void onCompleted()
			{
				hideAndDestroyProgressDialog();
			}

			public void onError(Throwable throwable)
			{
				hideAndDestroyProgressDialog();
				Toast.makeText(SettingsActivity.this, "The request failed: " + throwable, Toast.LENGTH_LONG).show();
			}

			// Runs once per emitted item. A request that completes without emitting shows no
			// success message and never closes the screen.
			public void onNext(Object result)
			{
				Toast.makeText(SettingsActivity.this, done, Toast.LENGTH_LONG).show();
				if (mClose)
				{
					setResult(RESULT_OK);
					finish();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Ignores other request codes and a cancelled picker.
		if (requestCode != AVATAR_REQUEST || resultCode != RESULT_OK) return;

		// The picture is copied to a file, since the upload takes a file name.
		File avatar = new File(getCacheDir(), "avatar.jpg");
		try
		{
			InputStream in = getContentResolver().openInputStream(data.getData());
			OutputStream out = new FileOutputStream(avatar);
			// Copies in 4096-byte chunks and stops when read returns 0, or -1 at the end of the
			// stream.
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
			in.close();
			out.close();
		}
		catch (IOException e)
		{
			Toast.makeText(this, "Could not read the picture.", Toast.LENGTH_LONG).show();
			return;
		}
		// Reached only after the copy finished, so a read failure never starts an upload.
		send(UserManager.loggedInUser().updateAvatar(avatar.getPath()), "Your avatar is saved.");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Only the up button is handled here; other items go to the base class.
		if (item.getItemId() != android.R.id.home) return super.onOptionsItemSelected(item);
		setResult(FINISH_RESULT);
		finish();
		return true;
	}
}
