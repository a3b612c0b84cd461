/*
 * Shows one bundled HTML page in a WebView, chosen by the "mode" string passed in the launching
 * intent's extras, and sets the matching header image, header text and action bar title. On Ice
 * Cream Sandwich and later the action bar replaces the layout's own header, and the home arrow
 * closes the screen. On earlier versions the classic header stays and the options menu is
 * suppressed. The close button, the back key and the home arrow all finish the activity with an
 * exit animation. A Flurry analytics session is opened in onStart and closed in onStop.
 */
package com.dorvira.android.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.dorvira.android.R;

public class AboutActivity extends Activity {

	private WebView mBrowser;

	private ActionBar actionBar;

	/**
	 * Starts empty, so when no "mode" extra is sent, none of the named branches match and the
	 * terms and conditions page is shown.
	 */
	private String mode = "";

	private TextView title;
	private ImageView closeButton;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// remove default title
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// Must run before setContentView below, because window features cannot be requested
			// once content is set.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		setContentView(R.layout.about);

		// The layout's own header bar, used only on versions without an action bar.
		RelativeLayout classicTab = (RelativeLayout)findViewById(R.id.instruction);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// the action bar replaces the classic header
			classicTab.setVisibility(View.GONE);

			// Only assigned on Ice Cream Sandwich and later, so it stays null on older versions;
			// every later use of actionBar sits behind the same version check.
			actionBar = getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			// Provisional title; each mode branch below sets the final one.
			actionBar.setTitle("Help");
			actionBar.setSubtitle("DorviRa Karaoke");
			actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.gradient_light_blue));
			
		}

		mBrowser = (WebView) findViewById(R.id.tc_browser);
		// Extras may be absent, and the "mode" key may be missing; both cases leave mode as the
		// empty string.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			String requestedMode = bundle.getString("mode");
			if (requestedMode != null) {
				mode = requestedMode;
			}
		} 

		ImageView headerImage = (ImageView)findViewById(R.id.header);
		title = (TextView)findViewById(R.id.title);

		// The transparent background lets the layout show through behind the page.
		mBrowser.setBackgroundColor(Color.TRANSPARENT);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// setLayerType only exists from Honeycomb on, hence the guard; the WebView is then
			// drawn in software rather than on a hardware layer.
			mBrowser.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		// main help screen
		if (mode.equals("help")) {
			mBrowser.loadUrl("file:///android_asset/help.html");
			// The help branches set the header as the image's foreground, while the about and
			// terms branches set it as the background.
			headerImage.setImageResource(R.drawable.header_help);
			title.setText("Help");

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				actionBar.setTitle("Help");
			}			

		// Settings
		} else if (mode.equals("helpSettings")) {		
			mBrowser.loadUrl("file:///android_asset/helps/HelpSettings.html");
			headerImage.setImageResource(R.drawable.header_help);
			title.setText("Help");

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				actionBar.setTitle("Help");
			}

		// Store packs
		} else if (mode.equals("helpStorePacks")) {		
			mBrowser.loadUrl("file:///android_asset/helps/HelpStorePacks.html");
			headerImage.setImageResource(R.drawable.header_help);
			title.setText("Help");

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				actionBar.setTitle("Help");
			}			

		// Listen menu
		} else if (mode.equals("helpListen")) {				
			mBrowser.loadUrl("file:///android_asset/helps/HelpListenCategories.html");
			headerImage.setImageResource(R.drawable.header_help);
			title.setText("Help");

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				actionBar.setTitle("Help");
			}
			
		} else if (mode.equals("HelpListenBrowsePacks")) {						
			mBrowser.loadUrl("file:///android_asset/helps/HelpListenBrowsePacks.html");
			headerImage.setImageResource(R.drawable.header_help);
			title.setText("Help");

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				actionBar.setTitle("Help");
			}
			
		} else if (mode.equals("HelpListenBrowseTracks")) {								
			mBrowser.loadUrl("file:///android_asset/helps/HelpListenBrowseTracks.html");
			headerImage.setImageResource(R.drawable.header_help);
			title.setText("Help");

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				actionBar.setTitle("Help");
			}
			
		} else if (mode.equals("HelpListenMyRecordings")) {											
			mBrowser.loadUrl("file:///android_asset/helps/HelpListenMyRecordings.html");
			headerImage.setImageResource(R.drawable.header_help);
			title.setText("Help");

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				actionBar.setTitle("Help");
			}
			
		} else if (mode.equals("HelpListenFeatured")) {											
			mBrowser.loadUrl("file:///android_asset/helps/HelpListenFeatured.html");
			headerImage.setImageResource(R.drawable.header_help);
			title.setText("Help");

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				actionBar.setTitle("Help");
			}
			
		} else if (mode.equals("HelpListenRecent")) {												
			mBrowser.loadUrl("file:///android_asset/helps/HelpListenRecent.html");
			headerImage.setImageResource(R.drawable.header_help);
			title.setText("Help");

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				actionBar.setTitle("Help");
			}
			
		} else if (mode.equals("HelpListenPopular")) {													
			mBrowser.loadUrl("file:///android_asset/helps/HelpListenPopular.html");
			headerImage.setImageResource(R.drawable.header_help);
			title.setText("Help");

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				actionBar.setTitle("Help");
			}

		// Store
		} else if (mode.equals("helpStoreTracks")) {		
			mBrowser.loadUrl("file:///android_asset/helps/HelpStoreTracks.html");
			headerImage.setImageResource(R.drawable.header_help);
			title.setText("Help");

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				actionBar.setTitle("Help");
			}

		// Record menu
		} else if (mode.equals("HelpAuditionRecording")) {				
			mBrowser.loadUrl("file:///android_asset/helps/HelpAuditionRecording.html");
			headerImage.setImageResource(R.drawable.header_help);
			title.setText("Help");

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				actionBar.setTitle("Help");
			}

		} else if (mode.equals("HelpRecordStudio")) {
			mBrowser.loadUrl("file:///android_asset/helps/HelpRecordStudio.html");
			headerImage.setImageResource(R.drawable.header_help);
			title.setText("Help");

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				actionBar.setTitle("Help");
			}

		} else if (mode.equals("HelpRecordKaraoke")) {			
			mBrowser.loadUrl("file:///android_asset/helps/HelpRecordKaraoke.html");
			headerImage.setImageResource(R.drawable.header_help);
			title.setText("Help");

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				actionBar.setTitle("Help");
			}

		} else if (mode.equals("HelpRecordMixdown")) {			
			mBrowser.loadUrl("file:///android_asset/helps/HelpRecordMixdown.html");
			headerImage.setImageResource(R.drawable.header_help);
			title.setText("Help");

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				actionBar.setTitle("Help");
			}

		// About
		} else if (mode.equals("about")) {			
			// Unlike the help branches, the title here and in the fallback also changes from
			// "Help".
			mBrowser.loadUrl("file:///android_asset/about.html");
			headerImage.setBackgroundResource(R.drawable.header_about);
			title.setText("About");

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				actionBar.setTitle("About");
			}

		} else {															// tc
			// Fallback for an empty or unrecognised mode.
			mBrowser.loadUrl("file:///android_asset/tc.html");
			headerImage.setBackgroundResource(R.drawable.header_tc);
			title.setText("Terms & Conditions");

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				actionBar.setTitle("Terms & Conditions");
			}

		}

		closeButton = (ImageView)findViewById(R.id.close);

		// Closing here uses the same animations as the back key handler below, so both exits look
		// the same.
		closeButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				finish();

				// The transition must be set right after finish() to apply to this exit. Older
				// versions slide the screen down, newer ones slide it sideways.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
				} else {
					overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
				}
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false below Ice Cream Sandwich means no options menu is shown there.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return false;
		}
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_home, menu);
		return true;
	}

	@SuppressLint("NewApi") @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		// The up arrow enabled in onCreate. It only exists when there is an action bar, so the
		// sideways transition is always used here.
		case android.R.id.home:
			finish();
			overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Checking for a repeat count of zero makes a held back key finish the screen only once.
		// Every other key goes to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			finish();

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
			} else {
				overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
			}

			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onStart() {
		// Session start here pairs with the end in onStop, so each visible period of the screen is
		// reported as one session.
		super.onStart();

		// start Flurry
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	public void onStop() {
		super.onStop();

		// stop Flurry
		FlurryAgent.onEndSession(this);
	}

}
