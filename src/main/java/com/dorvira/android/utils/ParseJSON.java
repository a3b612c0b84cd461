/*
 * Downloads the song feed and turns the server's JSON into app objects or local table rows. The
 * constructor builds the HTTP GET for the feed URL, puts credentials on a static client and
 * installs a process-wide java.net Authenticator. getSongFeeds then runs that request through
 * readSongFeed and maps each array entry to a DorviRa. The static parsers need no instance:
 * parseSongsJson returns a SongList, while the others clear a table and refill it from the JSON.
 */
package com.dorvira.android.utils;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.dorvira.android.db.controllers.ArtistBDD;
import com.dorvira.android.db.controllers.FollowsBDD;
import com.dorvira.android.db.controllers.PackBDD;
import com.dorvira.android.db.controllers.TrackBDD;
import com.dorvira.android.db.models.Artist;
import com.dorvira.android.db.models.Follow;
import com.dorvira.android.db.models.OldTrack;
import com.dorvira.android.db.models.Pack;
import com.dorvira.android.model.data.song.Song;
import com.dorvira.android.model.data.song.SongList;
import com.dorvira.android.models.DorviRa;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the song feed, store, follows, song and artist JSON into model objects or local tables.
 * The static parsers catch JSONException and only print it, so callers cannot tell a bad payload
 * from an empty one; parseStoreJson alone returns false after one.
 */
public class ParseJSON {
	/**
	 * Built once in the constructor, so each getSongFeeds call runs the same GET again.
	 */
	private HttpGet mRequest;
	private HttpResponse mResponse;
	/**
	 * Static and shared by every instance, and each constructor call replaces it, so all instances
	 * use the client of the most recently built one.
	 */
	private static DefaultHttpClient mClient;

	private final static String TAG = "ParseJSON";

	public ParseJSON(Context context, String songFeedURL) {
		mClient = new DefaultHttpClient();
		// AuthScope(null, -1) matches any host and port, so these credentials answer a challenge
		// from any server this client reaches, not only the feed host.
		mClient.getCredentialsProvider().setCredentials(
				new AuthScope(null, -1),
				new UsernamePasswordCredentials("FEED_USERNAME", "FEED_PASSWORD"));
		// setDefault replaces the JVM-wide Authenticator used by java.net connections. It supplies
		// credentials only when the requesting host equals the feed URL's host, ignoring case, and
		// returns null otherwise so no credentials are given.
		Authenticator.setDefault(new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				if (!Uri.parse(songFeedURL).getHost().equalsIgnoreCase(getRequestingHost()))
					return null;
				System.err.println("Feeding username and password for "
						+ getRequestingScheme());
				return (new PasswordAuthentication("FEED_USERNAME", "FEED_PASSWORD"
						.toCharArray()));
			}
		});

		mRequest = new HttpGet(songFeedURL);
	}

	/**
	 * readLine strips line terminators and lines are appended with no separator, which JSON
	 * tolerates between tokens. On a non-200 status or an I/O error the method logs and returns
	 * whatever was read, usually an empty string.
	 */
	private String readSongFeed() {
		StringBuilder builder = new StringBuilder();
		try {
			mResponse = mClient.execute(mRequest);
			StatusLine statusLine = mResponse.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			if (statusCode == 200) {
				HttpEntity entity = mResponse.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(content));
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
			} else {
				Log.e(ParseJSON.class.toString(),
						"Failed to download Song Feed.");
			}
		} catch (ClientProtocolException e) {
			Log.e(ParseJSON.class.toString(), e.getMessage());
		} catch (IOException ioe) {
			Log.e(ParseJSON.class.toString(), ioe.getMessage());
		}
		return builder.toString();
	}

	/**
	 * Returns an empty list when neither connectivity flag is set, or when the body is not a JSON
	 * array; an empty body from a failed download also fails to parse, giving an empty list.
	 */
	public List<DorviRa> getSongFeeds() {
		List<DorviRa> ListeSolos = new ArrayList<DorviRa>();

		if (AppGlobals.isNetAvailable || AppGlobals.is3GOK) {
			String response = readSongFeed();

			JSONArray ja;
			try {
				ja = new JSONArray(response);

			} catch (JSONException jse) {
				Log.e("JSON ERROR", jse.getMessage());
				return ListeSolos;
			}

			for (int i = 0; i < ja.length(); i++) {
				// An entry that lacks any of the keys below throws part-way through filling it,
				// and continue drops it, so the list holds only fully filled entries and one bad
				// entry does not stop the rest.
				DorviRa solo = new DorviRa();
				JSONObject jo;

				try {
					jo = ja.getJSONObject(i);
					JSONObject jsonSong = jo.getJSONObject("song");
					solo.setArtist(jsonSong.getString("artist"));
					solo.setComposer(jsonSong.getString("composer"));
					solo.setFilePrefix(jsonSong.getString("file_prefix"));
					solo.setLength(jsonSong.getString("length"));
					solo.setState(jsonSong.getString("state"));
					solo.setSongTitle(jsonSong.getString("name"));
					solo.setMediumImgURL(jsonSong.getString("medium_upcard_url"));
					solo.setLargeImgURL(jsonSong.getString("large_upcard_url"));
					solo.setRecordingCount(jsonSong.getInt("recordings_count"));
					solo.setIndex(jsonSong.getInt("index"));
					solo.setDorviRaId(jsonSong.getInt("dorvira_id"));
					solo.setNotes(jsonSong.getString("notes"));
				} catch (JSONException jse) {
					Log.e("JSON ERROR", jse.getMessage());
					continue;
				}
				ListeSolos.add(solo);
			}
		}
		return ListeSolos;
	}

	/**
	 * Rebuilds the pack table from the store array. Tracks are never cleared here, and after a
	 * JSONException the method returns false, leaving the packs and tracks stored up to that
	 * point.
	 */
	public static boolean parseStoreJson(Context context, String jsonStr) {
		try {
			// The string is parsed before the table is touched, so malformed top-level JSON leaves
			// the stored packs as they were.
			JSONArray json = new JSONArray(jsonStr);

			PackBDD catalogueBDD = new PackBDD(context);

			catalogueBDD.open();
			// Packs are cleared once, before the loop, so the lookup at 172 can only find a pack
			// inserted earlier in this same array; with duplicate ids the first occurrence wins.
			catalogueBDD.removeAll();
			catalogueBDD.close();

			for (int i = 0; i < json.length(); i++) {
				JSONObject jsonObject = json.getJSONObject(i);

				JSONObject jsonPack = jsonObject.getJSONObject("pack");

				long pack_id = jsonPack.getInt("id");
				// Packs with a null price or icon are skipped together with their tracks.
				if (!jsonPack.isNull("price") && !jsonPack.isNull("icon")) {
					PackBDD packBDD = new PackBDD(context);
					packBDD.open();

					Pack packExist = packBDD.getItemById(pack_id);
					if (packExist == null) {

						Pack pack = new Pack();

						pack.setPackId(pack_id);

						pack.setCategory(jsonPack.getString("name"));
						double totalPrice = jsonPack.getDouble("price");
						// Price arrives in cents and is cast to float before dividing, e.g. 299
						// becomes 2.99.
						totalPrice = (float) totalPrice / 100.0F;
						pack.setPackPrice((float) totalPrice);
						pack.setIconUrl(jsonPack.getString("icon"));

						pack.setStatus("pay");
						pack.setCatalogueId(jsonPack.getLong("id"));

						packBDD.insertPack(pack);
					}

					packBDD.close();

					// Tracks are still read when the pack already existed, so a repeated pack
					// entry can add tracks under that id.
					TrackBDD trackBDD = new TrackBDD(context);
					trackBDD.open();

					JSONArray jsonTracks = jsonObject.getJSONArray("tracks");
					for (int j = 0; j < jsonTracks.length(); j++) {
						JSONObject jsonTrack = jsonTracks.getJSONObject(j);
						Long id = jsonTrack.getLong("id");

						// Tracks are matched by catalogue id and an existing row is never updated,
						// so later changes to its price or URLs on the server do not reach it.
						OldTrack existingTrack = trackBDD.getItemByCatalogueId(id);
						if (existingTrack == null) {
							OldTrack track = new OldTrack();
							track.setSongTitle(jsonTrack.getString("name"));
							track.setArtistName(jsonTrack.getString("artist"));
							// The symbol of the default locale's currency selects which cents
							// field is read; when it matches neither literal, price_dollars is
							// used.
							Currency currency = NumberFormat.getCurrencyInstance(Locale.getDefault()).getCurrency();

							float prix;

							String currencySymbol = currency.getSymbol();
							if (currencySymbol.equals("\ufffd"))
								prix = (float) jsonTrack.getDouble("price") / 100.0F;
									else if ( currencySymbol.equals("\ufffd") )
								prix = (float) jsonTrack.getDouble("price_euros") / 100.0F;
									else
								// prix en centimes de dollars
								prix = (float) jsonTrack.getDouble("price_dollars") / 100.0F;

							track.setTrackPrice(prix);
							track.setCoverUrl(jsonTrack.getString("icon_url"));
							track.setOnlineCoverUrl(jsonTrack.getString("icon_url"));
							track.setFileUrl(jsonTrack.getString("file_url"));
							// A missing xml or explicit key throws, ending the whole method with
							// false rather than skipping just this track.
							if (jsonTrack.getBoolean("xml"))
								track.setXmlUrl(jsonTrack.getString("encrypted_xml_url"));
							else
								track.setXmlUrl(null);

							track.setCatalogue_id(id);
							track.setExplicit(jsonTrack.getBoolean("explicit"));
							// Any price above zero marks the track as paid; zero or a negative
							// price gives "free".
							track.setStatus(prix > 0 ? "pay" : "free");
							track.setPackId(pack_id);
							track.setPreviewUrl(jsonTrack.getString("preview_url"));
							track.setNbRecordings(0);

							trackBDD.insertTrack(track);
						}
					}
					trackBDD.close();
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		return true;

	}

	/**
	 * The table is cleared only after the string parses; a failure on a later entry leaves just
	 * the follows inserted before it. Duplicate ids keep the first name.
	 */
	public static void parseFollowsJson(Context context, String jsonStr) {
		try {
			JSONArray json = new JSONArray(jsonStr);

			FollowsBDD followsBDD = new FollowsBDD(context);
			followsBDD.open();
			followsBDD.removeAll();

			for (int i = 0; i < json.length(); i++) {
				JSONObject jsonFollows = json.getJSONObject(i);

				int follow_user_id = jsonFollows.getInt("id");

				Follow followExist = followsBDD.getItemById(follow_user_id);

				if (followExist == null) {
					Follow follow = new Follow();
					follow.setId(follow_user_id);
					follow.setUserName(jsonFollows.getString("name"));
					followsBDD.insertFollowing(follow);
				}
			}
			followsBDD.close();

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * isFromSearch selects between an object wrapping a "songs" array and a bare array; it must
	 * not be null, since unboxing it throws NullPointerException.
	 */
	public static SongList parseSongsJson(Context context, String jsonStr, Boolean isFromSearch) {
		SongList songArrayList = new SongList();
		try {
			JSONArray json;
			if (isFromSearch) {
				JSONObject jsonObject = new JSONObject(jsonStr);
				json = jsonObject.getJSONArray("songs");
			} else {
				json = new JSONArray(jsonStr);
			}

			for (int i = 0; i < json.length(); i++) {
				JSONObject jsonSong = json.getJSONObject(i);
				JSONArray jsonInstruments = jsonSong.getJSONArray("instruments");
				// Only the first instrument is checked. An empty instruments array throws here,
				// which ends the whole loop and returns the songs collected so far.
				JSONObject jsonInstru = (JSONObject) jsonInstruments.get(0);
				long instrument_id = jsonInstru.getLong("id");

				// Songs whose first instrument id is 0 are left out.
				if (instrument_id != 0) {
					Song song = Song.parseSong(jsonSong, "cat");
					songArrayList.add(song);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return songArrayList;

	}

	/**
	 * Same steps as parseFollowsJson: clear after a successful parse, keep the first name for a
	 * duplicate id, stop at the first bad entry.
	 */
	public static void parseArtistsJson(Context context, String jsonStr) {
		try {
			JSONArray json = new JSONArray(jsonStr);

			ArtistBDD artistBDD = new ArtistBDD(context);
			artistBDD.open();
			artistBDD.removeAll();

			for (int i = 0; i < json.length(); i++) {
				JSONObject jsonArtist = json.getJSONObject(i);

				int artist_id = jsonArtist.getInt("id");

				Artist artistExist = artistBDD.getItemById(artist_id);

				if (artistExist == null) {
					Artist artist = new Artist();
					artist.setId(artist_id);
					artist.setName(jsonArtist.getString("name"));
					artistBDD.insertArtist(artist);
				}
			}
			artistBDD.close();

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

}
