/*
 * Counts app launches in a private preferences file and, once enough launches and days have
 * passed, shows a non-cancelable dialog asking the user to rate the app. "Rate" and "No thanks"
 * set a flag that makes every later launch finish at once. "Rate" opens the market page and
 * finishes only when that activity returns. "Remind me later" finishes without touching the
 * counters, so the next launch prompts again. Every exit path sets RESULT_OK.
 */
package com.dorvira.android.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvira.android.R;

public class AppRaterActivity extends Activity {

	/**
	 * Days that must pass after the first recorded launch before prompting; 0 means no wait.
	 */
	private final static int DAYS_UNTIL_PROMPT = 0;

	/**
	 * With 1, the very first counted launch already qualifies.
	 */
	private final static int LAUNCHES_UNTIL_PROMPT = 1;

	/**
	 * Request code for the market screen, matched in onActivityResult.
	 */
	private static final int ANDROID_MARKET_RATING = 2;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The file name is the app_name_lower string plus "_apprater", so the counters survive
		// between launches.
		final SharedPreferences prefs = getSharedPreferences(getString(R.string.app_name_lower) + "_apprater", Context.MODE_PRIVATE);
		
		// Once the user has rated or refused, the screen closes at once without counting the launch.
		if (prefs.getBoolean("dontshowagain", false)) { 
			setResult(Activity.RESULT_OK, null);
			finish();
			return;
		}

		SharedPreferences.Editor editor = prefs.edit();

		// A missing count reads as 0, so the first launch stores 1.
		long launch_count = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launch_count);

		Long date_firstLaunch = prefs.getLong("date_firstLaunch", 0);
		// A stored 0 means no first launch has been recorded yet, so the timestamp is written once
		// and never moved.
		if (date_firstLaunch == 0) {
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstLaunch", date_firstLaunch);
		}

		// Committed before deciding on the dialog, so the new count is kept whatever the user
		// picks.
		editor.commit();


		// Worked case: on a first launch the count is 1 (≥ 1), the first-launch time equals now,
		// and the delay is 0 × 86,400,000 ms, so the dialog shows at once. The delay is multiplied
		// in int, which holds up to 24 days.
		if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
			// is date older than DAYS_UNTIL_PROMPT?
			if (System.currentTimeMillis() >= date_firstLaunch + 
					(DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
				showRateDialog(this, editor);
			}
		} else {
			setResult(Activity.RESULT_OK, null);
			finish();
		}

	}


	private void showRateDialog(Context context, final SharedPreferences.Editor editor) {
		final Dialog dialog = new Dialog(context);
		dialog.setTitle(R.string.rate_it);
		// Back cannot dismiss the dialog, so the user has to choose one of the three buttons.
		dialog.setCancelable(false);

		LinearLayout dialogLayout = new LinearLayout(context);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);


		// Rate it
		TextView tv = new TextView(context);
		tv.setText(R.string.rate_msg);
		// Fixed width in pixels, not density-independent units.
		tv.setWidth(400);
		tv.setPadding(4, 0, 4, 10);
		dialogLayout.addView(tv);

		Button rateButton = new Button(context);
		rateButton.setText(R.string.rate_it);
		rateButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				editor.putBoolean("dontshowagain", true);
				editor.commit();
				// Opens the market details page for the app_package_name string. This button does
				// not call finish; the activity closes in onActivityResult when the market screen
				// returns.
				startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getString(R.string.app_package_name))), ANDROID_MARKET_RATING);

				dialog.dismiss();
			}
		});
		dialogLayout.addView(rateButton);

		// Remind me later
		Button remindButton = new Button(context);
		remindButton.setText(R.string.rate_reminder);
		remindButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Leaves "dontshowagain" unset, so the counters stay and the next launch prompts
				// again.
				dialog.dismiss();
				setResult(Activity.RESULT_OK, null);
				finish();
			}
		});
		dialogLayout.addView(remindButton);

		// No thanks
		Button refuseButton = new Button(context);
		refuseButton.setText(R.string.rate_refusal);
		refuseButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The editor is reused after its earlier commit, and this flag (also set by rating)
				// is what stops future prompts.
				if (editor != null) {
					editor.putBoolean("dontshowagain", true);
					editor.commit();
				}
				dialog.dismiss();
				setResult(Activity.RESULT_OK, null);
				finish();
			}
		});
		dialogLayout.addView(refuseButton);


		dialog.setContentView(dialogLayout);
		dialog.show();        
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other request code is ignored and the activity stays open.
		if (requestCode == ANDROID_MARKET_RATING) {
			setResult(Activity.RESULT_OK, null);
			finish();
		}
	}

}
