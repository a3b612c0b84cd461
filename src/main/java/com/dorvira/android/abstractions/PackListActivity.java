/*
 * Activity base that offers a track list and a view lookup by list position; both methods here
 * return null, so callers get no tracks or views from this class itself.
 */
package com.dorvira.android.abstractions;

import android.app.Activity;
import android.view.View;

import com.dorvira.android.db.models.OldTrack;

import java.util.List;

public class PackListActivity extends Activity {

	public List<OldTrack> getTracks() {
		return null;
	}

	public View getViewAtPosition(int wantedPosition) {
		return null;
	}

}
