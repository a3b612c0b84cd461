/*
 * Declares what a song list screen that plays previews must supply to the shared playable-list
 * code: its songs, its pack and a track refresh. It also keeps the list adapter for subclasses to
 * fill.
 */
package com.dorvira.android.activities;

import com.dorvira.android.abstractions.PlayableListActivity;
import com.dorvira.android.adapters.DorviRaPlayerListAdapter;
import com.dorvira.android.db.models.Pack;
import com.dorvira.android.model.data.song.Song;

import java.util.List;

/**
 * A list of songs whose rows preview audio and lead to a track.
 */
public abstract class PlayableTrackListActivity extends PlayableListActivity {

	protected DorviRaPlayerListAdapter adapter;

	public abstract List<Song> getSongs();

	public abstract Pack getPack();

	public abstract void updateTrack();

}
