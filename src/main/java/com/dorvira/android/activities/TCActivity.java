/*
 * Shows the terms and conditions page from the app's tc.html asset in a WebView with accept and
 * discard buttons. Both buttons finish with RESULT_OK and a boolean "accepted" extra, so the
 * caller tells the choice apart by that extra, not by the result code.
 */
package com.dorvira.android.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;

import com.flurry.android.FlurryAgent;
import com.dorvira.android.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class TCActivity extends Activity{
	
	private WebView mBrowser;
	private Button acceptBut, discardBut;
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The title bar is removed before setContentView, as requestWindowFeature requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tc_webview);
		
		mBrowser = (WebView) findViewById(R.id.tc_browser);
		
		acceptBut = (Button) findViewById(R.id.accept);
		discardBut = (Button) findViewById(R.id.discard);
		
		//instructions
        StringBuilder builder = new StringBuilder();
        // Request the file
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                this.getResources().openRawResource(R.raw.tandc)));
        try {
            // Read each line into the builder
            String line = reader.readLine();
            while (line != null) {
                builder.append(line);
                line = reader.readLine();
            }
            reader.close();
        } catch (IOException e) {
            // Log the exception
            Log.e("TCActivity", e.getMessage());
        }
        
        // A fully transparent background lets the layout behind show through the page.
        mBrowser.setBackgroundColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	// setLayerType exists only from API 11, hence the version check before switching the
        	// page view to software rendering.
        	mBrowser.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        mBrowser.loadUrl("file:///android_asset/tc.html");
		
		acceptBut.setOnClickListener(new View.OnClickListener() {
			 public void onClick(View v) {
				 Intent data = new Intent();
				 data.putExtra("accepted",true);
				 setResult(RESULT_OK,data);
				 finish();
			 }
		 });
		
		// Discard also returns RESULT_OK, so a refusal shows only in the extra; leaving with back
		// returns no data.
		discardBut.setOnClickListener(new View.OnClickListener() {
			 public void onClick(View v) {
				 Intent data = new Intent();
				 data.putExtra("accepted",false);
				 setResult(RESULT_OK,data);
				 finish();
			 }
		 });
		 
	}
	
	/**
	 * Starts an analytics session that onStop ends.
	 */
	@Override public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
	}

	@Override public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

}
