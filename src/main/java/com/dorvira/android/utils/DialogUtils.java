/*
 * Shows the app's stock dialogs and a custom toast, and sends the share-choice dialog on to
 * ShareUtils. Each method builds its dialog, shows it and returns at once. The user's choice is
 * handled later, on the UI thread, by the button or list click listeners. The two OK dialogs
 * differ only in what OK does: one finishes a screen, the other starts one.
 */
package com.dorvira.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvira.android.R;

public class DialogUtils {

	private static final String APP_NAME = "Karaoke by DorviRa";
	private static final String APP_URL = "https://www.karaoke-app.example";

	/**
	 * The dialog is built on context, and only activity is ever finished. With finishOnOk false,
	 * activity is never touched and may be null. OK is the only button, and cancelling the dialog
	 * finishes nothing.
	 */
	public static void showDialogWithOkButton(String message, Context context, final boolean finishOnOk, final Activity activity) {
		new AlertDialog.Builder(context)
				.setMessage(message)
				.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (finishOnOk)
							activity.finish();
					}
				}).show();
	}

	/**
	 * activity starts intent only when OK is pressed; dismissing the dialog any other way starts
	 * nothing.
	 */
	public static void showDialogAnsStartIntentOnOk(String message, Context context, final Activity activity, final Intent intent) {
		new AlertDialog.Builder(context)
				.setMessage(message)
				.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(intent);
					}
				}).show();
	}

	public static void showOkToast(Context context, String title, String text) {
		// The layout must hold TextViews with the ids title and subtitle for the two lookups below
		// to find anything.
		View layout = LayoutInflater.from(context).inflate(R.layout.toast_view, null);
		((TextView) layout.findViewById(R.id.title)).setText(title);
		((TextView) layout.findViewById(R.id.subtitle)).setText(text);
		Toast toast = new Toast(context);
		toast.setView(layout);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Offers the ways of sharing the app; Facebook's result comes back through the caller's
	 * onActivityResult to ShareUtils.facebookCallback.
	 */
	public static void showShareChoiceDialog(final Activity activity) {
		// Built once and captured by the click listener, so every share target gets the same text.
		final String message = "Sing along with " + APP_NAME + ": " + APP_URL;
		// The order here is the contract with the switch below, because the picked position
		// arrives as which: picking E-mail gives which 1 and so calls ShareUtils.shareByEmail.
		String[] choices = {
			"SMS", "E-mail", activity.getString(R.string.share_fb), activity.getString(R.string.share_twitter), "Google+"
		};
		new AlertDialog.Builder(activity)
				.setTitle(R.string.share_dialog_title)
				.setAdapter(new ArrayAdapter<String>(activity, R.layout.list_social_network_dialog, R.id.tv_name, choices),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case 0:
									ShareUtils.shareBySms(activity, message);
									break;
								case 1:
									ShareUtils.shareByEmail(activity, APP_NAME, message);
									break;
								case 2:
									ShareUtils.shareByFacebook(activity, message, APP_NAME, APP_URL);
									break;
								case 3:
									ShareUtils.shareByTwitter(activity, message);
									break;
								case 4:
									// Google+ is the only target that is given no message text.
									ShareUtils.shareWithGooglePlus(activity);
									break;
								}
							}
						}).show();
	}

}
