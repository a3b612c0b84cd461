/*
 * Collects an e-mail, a password and, for sign-up, a name. It checks that each is filled and that
 * a connection exists, then sends the matching UserManager request through send. A sign-up first
 * starts TCActivity and continues in onActivityResult only when the reply carries "accepted" set
 * to true. Facebook login registers an auth listener before starting the connector, and the
 * connector's reply also arrives through onActivityResult. Any successful request just finishes
 * this screen.
 */
package com.dorvira.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvira.android.R;
import com.dorvira.android.model.data.user.User;
import com.dorvira.android.model.data.user.UserManager;
import com.dorvira.android.utils.FacebookConnector;
import com.dorvira.android.utils.SessionEvents;
import com.dorvira.android.utils.Utils;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Logs in (extra "login" true) or signs up a user; the terms are accepted through TCActivity before
 * a sign-up. On success it finishes, and the splash screen routes the user.
 */
public class SignUpActivity extends DorviRaActivity
{
	/**
	 * Identifies TCActivity's reply. Every other request code goes to the Facebook connector.
	 */
	private static final int TERMS_REQUEST = 1;

	/**
	 * Read once from the "login" extra. It hides the name field, sets the labels and chooses both
	 * the request and the error text.
	 */
	private boolean mLogin;
	private EditText mName, mEmail, mPassword;
	private FacebookConnector mFacebookConnector;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signup);

		mLogin = getIntent().getBooleanExtra("login", false);
		mName = (EditText) findViewById(R.id.edit_screen_name);
		mEmail = (EditText) findViewById(R.id.signin_email);
		mPassword = (EditText) findViewById(R.id.signin_password);

		((TextView) findViewById(R.id.title)).setText(mLogin ? "Log in" : getString(R.string.signup_msg));
		mName.setVisibility(mLogin ? View.GONE : View.VISIBLE);

		Button send = (Button) findViewById(R.id.signin);
		send.setText(mLogin ? "Log in" : getString(R.string.signup));
		send.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The name is checked only in sign-up mode, because its field is hidden for a
				// login.
				if (text(mEmail).length() == 0 || text(mPassword).length() == 0 || (!mLogin && text(mName).length() == 0))
				{
					Toast.makeText(SignUpActivity.this, "Please fill in every field.", Toast.LENGTH_LONG).show();
				}
				else if (!Utils.checkInternetConnection(SignUpActivity.this))
				{
					Toast.makeText(SignUpActivity.this, R.string.net_error, Toast.LENGTH_LONG).show();
				}
				else if (mLogin)
				{
					send(UserManager.login(text(mEmail), text(mPassword)));
				}
				else
				{
					// Nothing is sent yet; the fields are read again when TCActivity replies.
					startActivityForResult(new Intent(SignUpActivity.this, TCActivity.class), TERMS_REQUEST);
				}
			}
		});

		findViewById(R.id.signin_facebook).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				mFacebookConnector = new FacebookConnector(getString(R.string.facebookAppId), SignUpActivity.this, SignUpActivity.this, new String[] { "email" });
				// The listener is added before login starts, so the outcome of this login reaches
				// it.
				SessionEvents.addAuthListener(new SessionEvents.AuthListener()
				{
					public void onAuthSucceed()
					{
						// Hands the Facebook access token to the server login.
						send(UserManager.loginWithFacebookDetails(mFacebookConnector.getFacebook().getAccessToken()));
					}

					public void onAuthFail(String error)
					{
						Toast.makeText(SignUpActivity.this, error, Toast.LENGTH_LONG).show();
					}
				});
				mFacebookConnector.login();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != TERMS_REQUEST)
		{
			// The null check covers replies that arrive before Facebook login was ever started.
			if (mFacebookConnector != null) mFacebookConnector.getFacebook().authorizeCallback(requestCode, resultCode, data);
		}
		else if (data != null && data.getBooleanExtra("accepted", false))
		{
			// Sent only when the terms reply holds "accepted" as true. A null reply intent counts
			// as a refusal and falls to the toast below.
			send(UserManager.signup(text(mName), text(mEmail), text(mPassword), null));
		}
		else
		{
			Toast.makeText(this, "Please accept the terms to sign up.", Toast.LENGTH_LONG).show();
		}
	}

	private void send(Observable<User> request)
	{
		showProgressDialog("Loading...");
		request.observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<User>()
		{
			@Override
			public void onCompleted()
			{
				hideAndDestroyProgressDialog();
			}

			@Override
			public void onError(Throwable throwable)
			{
				hideAndDestroyProgressDialog();
				// A failed login always shows the same wording, while a failed sign-up shows the
				// error itself.
				Toast.makeText(getApplicationContext(), mLogin ? "Wrong credentials, please verify your details." : "Could not sign up: " + throwable, Toast.LENGTH_LONG).show();
			}

			@Override
			public void onNext(User user)
			{
				// Finishes on the first user emitted; onCompleted hides the dialog afterwards.
				finish();
			}
		});
	}

	private static String text(EditText field)
	{
		return field.getText().toString();
	}
}
