/*
 * Abstract activity base that requires each subclass to return the row view shown at a given list
 * position.
 */
package com.dorvira.android.abstractions;

import android.view.View;

import com.dorvira.android.activities.DorviRaActivity;

abstract public class PlayableListActivity extends DorviRaActivity {

	public abstract View getViewAtPosition(int wantedPosition);
	
}
