/*
 * Holds process-wide state in public static fields that any screen can read or overwrite without
 * synchronization. The price map starts empty, and the other fields start at their defaults.
 */
package com.dorvira.android.utils;

import android.app.Activity;

import com.dorvira.android.model.data.song.SongList;

import java.util.HashMap;
import java.util.Map;

public class AppGlobals {

	public static boolean isNetAvailable;
	public static boolean is3GOK;
	public static String locale;
	public static Map<String, String> prices = new HashMap<String, String>();
	public static boolean downloadingTrack;
	public static SongList featuredSongs;
	public static Activity storeTrackActivity;
	// Callers compare with == "", so this must start as the literal.
	public static String localePrice = "";

}
