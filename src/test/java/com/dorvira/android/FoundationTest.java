/*
 * Checks that a recording engine drives the lyrics view from the song's progress. The test writes
 * a song's files to external storage, parses a one-song JSON catalogue into a Track, and gives the
 * engine a Lines view that records each sentence instead of animating it. Progress calls then
 * decide which lines get pushed. Only the engine and the view are real; the recording listener is
 * a proxy that does nothing.
 */
package com.dorvira.android;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import com.dorvira.android.model.data.song.Song;
import com.dorvira.android.model.data.song.SongManager;
import com.dorvira.android.model.data.track.Track;
import com.dorvira.android.model.karaoke.record.DorviRaRecordingEngine;
import com.dorvira.android.model.view.KaraokeScrollText;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FoundationTest
{
	/** The lyrics view, keeping the lines pushed to it instead of animating them. */
	static class Lines extends KaraokeScrollText
	{
		/**
		 * Holds the sentences pushed since the last init. init clears it and next appends, so the
		 * list shrinks only through init.
		 */
		final List<String> mShown = new ArrayList<>();

		Lines(Context context) { super(context); }

		@Override public void init(Activity activity) { mShown.clear(); }

		@Override public void next(String sentence) { mShown.add(sentence); }
	}

	@Test
	public void theSungTracksLyricsScrollWithTheSong() throws Exception
	{
		// The empty backing file and the lyrics file carry the base names in the track's
		// encrypted_backing_url and encrypted_xml_url: backing7 and lyrics7.
		File songs = new File(Environment.getExternalStorageDirectory(), "DorviRa/Songs");
		new File(songs, "Lyrics").mkdirs();
		new File(songs, "backing7").createNewFile();
		Files.writeString(new File(songs, "Lyrics/lyrics7").toPath(), "<tt><body><div><p begin=\"00:01\">One</p><p begin=\"00:03\">Two</p>"
				+ "<p begin=\"00:05\">Three</p><p begin=\"00:07\">Four</p></div></body></tt>");
		String json = "[{\"id\":3,\"name\":\"Song\",\"artist\":\"Singer\",\"publishers\":\"\",\"writers\":\"\",\"artist_id\":1,\"price\":69,"
				+ "\"price_dollars\":99,\"price_euros\":89,\"cover_url\":\"http://h/c.png\",\"preview_url\":\"http://h/p.mp3\",\"recordings_count\":0,"
				+ "\"listens_count\":0,\"featured\":true,\"instruments\":[{\"id\":7,\"name\":\"Vocals\",\"unlockable\":true,\"song_id\":3,"
				+ "\"instrument\":\"vocals\",\"recordings_count\":0,\"listens_count\":0,\"xml\":true,\"encrypted_backing_url\":\"http://h/backing7.enc\","
				+ "\"encrypted_xml_url\":\"http://h/lyrics7.enc\",\"encrypted_video_url\":\"http://h/video7.enc\"}]}]";
		// One song with one vocals track, id 7. fetchTrack is asked for the engine's current
		// instrument type, and the vocals track is the only one it can give.
		Song song = new SongManager.JSONToSongs().call(json).toBlockingObservable().single();
		Track track = song.fetchTrack(DorviRaEngine.engine().instrumentType()).toBlockingObservable().single();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A listener whose every method does nothing and returns null, so the engine's reports go
		// nowhere.
		DorviRaRecordingEngine.RecordSongListener listener = (DorviRaRecordingEngine.RecordSongListener) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] {DorviRaRecordingEngine.RecordSongListener.class}, (proxy, method, args) -> null);
		DorviRaRecordingEngine engine = new DorviRaRecordingEngine(activity, listener, track, false, null);
		Lines lines = new Lines(activity);

		// The lyrics reach the view before playback is marked started, and progress is then fed in
		// by hand.
		engine.setupLyrics(lines);
		engine.onPlaybackStarted();
		engine.doProgress(500);
		assertEquals(Arrays.asList("One"), lines.mShown);
		engine.doProgress(800);
		engine.doProgress(2800);
		assertEquals(Arrays.asList("One", "Two", "Three"), lines.mShown);
		// Going back to 0 must reset the view. The list can shrink only through init, so a result
		// of just One means the view was cleared and the first line pushed again.
		engine.doProgress(0);
		assertEquals(Arrays.asList("One"), lines.mShown);
		engine.release();
	}
}
