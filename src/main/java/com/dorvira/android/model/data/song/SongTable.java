/*
 * Maps a Song onto rows of the songs SQLite table through Android ContentValues and Cursor. insert
 * first looks the song up by its server ID through getDetails and get, writes a row only when none
 * exists, then stores each of the song's tracks. update rewrites the row and updates the tracks
 * without checking that the row exists. get queries by server song ID, and cursorToSong rebuilds a
 * Song from fixed column positions that must match the projection. Each operation opens the
 * database before its work and closes it in a finally block.
 */
package com.dorvira.android.model.data.song;

import android.content.ContentValues;
import android.database.Cursor;

import com.dorvira.android.model.DorviRaLog;
import com.dorvira.android.model.data.database.DorviRaUniqueDBData;
import com.dorvira.android.model.data.database.DorviRaUniqueTable;
import com.dorvira.android.model.data.track.Track;
import com.dorvira.android.model.data.track.TrackBean;

import org.jetbrains.annotations.NotNull;

/**
 * Table in charge of handling the list of {@link Song} in the database.
 */
public class SongTable
        extends DorviRaUniqueTable {
    public static final String TABLE_NAME = "songs";

    // Column indices in the projection used by get()
    private static final int NUM_COL_SONG_ID = 1;
    /**
     * Index 0 is the ID column, which cursorToSong reads as NUM_COL_ID. These indices must stay in step
     * with ALL_KEYS in get().
     */
    private static final int NUM_COL_ARTIST_NAME = 2;
    private static final int NUM_COL_ARTIST_ID = 3;
    private static final int NUM_COL_SONG_TITLE = 4;
    private static final int NUM_COL_PUBLISHERS = 5;
    private static final int NUM_COL_WRITERS = 6;
    private static final int NUM_COL_TRACK_PRICE = 7;
    private static final int NUM_COL_PRICE_DOLLAR = 8;
    private static final int NUM_COL_PRICE_EURO = 9;
    private static final int NUM_COL_FEATURED = 10;
    private static final int NUM_COL_PREVIEW_URL = 11;
    private static final int NUM_COL_COVER_URL = 12;
    private static final int NUM_COL_LISTEN_COUNT = 13;
    private static final int NUM_COL_RECORD_COUNT = 14;
    private static final int NUM_COL_CATEGORY = 15;

    private static final String COL_SONG_ID = "song_id";
    private static final String COL_ARTIST_NAME = "artist_name";
    private static final String COL_ARTIST_ID = "artist_id";
    private static final String COL_SONG_TITLE = "song_title";
    private static final String COL_WRITERS = "writers";
    private static final String COL_PUBLISHERS = "publishers";
    private static final String COL_TRACK_PRICE = "track_price";
    private static final String COL_PRICE_DOLLAR = "price_dollar";
    private static final String COL_PRICE_EURO = "price_euro";
    private static final String COL_FEATURED = "featured";
    private static final String COL_PREVIEW_URL = "preview_url";
    private static final String COL_COVER_URL = "cover_url";
    private static final String COL_LISTEN_COUNT = "listen_count";
    private static final String COL_RECORD_COUNT = "record_count";
    private static final String COL_CATEGORY = "category";

    /**
     * data() casts the held data to Song, so this table is meant to be built around a Song; any
     * other type fails with ClassCastException on the first data() call.
     */
    public SongTable(@NotNull DorviRaUniqueDBData data) {
        super(data);
    }

    @Override
    protected String tableName() {
        return TABLE_NAME;
    }

    @Override
    protected Song data() {
        return (Song) mData;
    }

    /**
     * Look up the song in the database and, if found, fill in its database ID.
     */
    @Override
    public boolean getDetails() {
        // Looks the row up by the song's server ID, not its database ID, and copies the stored
        // database ID onto the song when a row is found. A failed query also makes get() return
        // null, so that case reports false just like a missing row.
        Song foundSong = get(data().id());
        if (foundSong != null) {
            setDBId(foundSong.dBId());
            return true;
        }

        return false;
    }

    @Override
    public synchronized boolean insert() {
        try {
            database().open();

            // If this data already exists, we cop-out
            if (getDetails()) {
                // An existing row makes insert report false, the same result as a failure. The
                // finally block still closes the database.
                return false;
            }

            ContentValues value = new ContentValues();

            value.put(COL_SONG_ID, data().id());
            value.put(COL_ARTIST_NAME, data().artistName());
            value.put(COL_ARTIST_ID, data().artistId());
            value.put(COL_SONG_TITLE, data().songTitle());
            value.put(COL_PUBLISHERS, data().publishers());
            value.put(COL_WRITERS, data().writers());
            value.put(COL_TRACK_PRICE, data().trackPrice());
            value.put(COL_PRICE_DOLLAR, data().priceDollar());
            value.put(COL_PRICE_EURO, data().priceEuro());
            // Stored as the text true or false. cursorToSong reads it back by comparing against
            // true, so any other text reads as not featured.
            value.put(COL_FEATURED, data().featured() ? "true" : "false");
            value.put(COL_PREVIEW_URL, data().previewUrl());
            value.put(COL_COVER_URL, data().coverUrl());
            // The counts are held as strings but stored as integers. A value that is not a whole
            // number, such as 1.5k, throws NumberFormatException here, before the row is written,
            // and insert returns false.
            value.put(COL_LISTEN_COUNT, Integer.parseInt(data().listenCount()));
            value.put(COL_RECORD_COUNT, Integer.parseInt(data().recordingCount()));
            value.put(COL_CATEGORY, data().category());

            insert(value);

            // We also need to add the tracks in the database
            for (TrackBean track : data().info().mTracks) {
                Track trackData = new Track(track);
                trackData.addToDatabase();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        finally {
            database().close();
        }

        return true;
    }

    @Override
    public synchronized boolean update() {
        // Unlike insert, no lookup is made first. Every column is rewritten through the inherited
        // update helper, using the same parsing of the count strings, and then each track is
        // updated in turn.
        try {
            database().open();

            ContentValues value = new ContentValues();

            value.put(COL_SONG_ID, data().id());
            value.put(COL_ARTIST_NAME, data().artistName());
            value.put(COL_ARTIST_ID, data().artistId());
            value.put(COL_SONG_TITLE, data().songTitle());
            value.put(COL_PUBLISHERS, data().publishers());
            value.put(COL_WRITERS, data().writers());
            value.put(COL_TRACK_PRICE, data().trackPrice());
            value.put(COL_PRICE_DOLLAR, data().priceDollar());
            value.put(COL_PRICE_EURO, data().priceEuro());
            value.put(COL_FEATURED, data().featured() ? "true" : "false");
            value.put(COL_PREVIEW_URL, data().previewUrl());
            value.put(COL_COVER_URL, data().coverUrl());
            value.put(COL_LISTEN_COUNT, Integer.parseInt(data().listenCount()));
            value.put(COL_RECORD_COUNT, Integer.parseInt(data().recordingCount()));
            value.put(COL_CATEGORY, data().category());

            update(value);

            for (TrackBean track : data().info().mTracks) {
                Track trackData = new Track(track);
                trackData.updateInDatabase();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        finally {
            database().close();
        }

        return true;
    }

    /**
     * Create the SQL command to create the table.
     */
    public static String createTableString() {
        // Returns the column definitions starting at the table name. ID is the autoincrement key
        // that get reads back as the song's database ID, and the other columns follow in the same
        // order as ALL_KEYS.
        String COMMAND_CREATE_TABLE =
                "songs (" +
                        "ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        COL_SONG_ID + " LONG, " +
                        COL_ARTIST_NAME + " TEXT NOT NULL, " +
                        COL_ARTIST_ID + " LONG, " +
                        COL_SONG_TITLE + " TEXT NOT NULL, " +
                        COL_PUBLISHERS + " TEXT NOT NULL, " +
                        COL_WRITERS + " TEXT, " +
                        COL_TRACK_PRICE + " FLOAT, " +
                        COL_PRICE_DOLLAR + " FLOAT, " +
                        COL_PRICE_EURO + " FLOAT, " +
                        COL_FEATURED + " TEXT, " +
                        COL_PREVIEW_URL + " TEXT NOT NULL, " +
                        COL_COVER_URL + " TEXT NOT NULL, " +
                        COL_LISTEN_COUNT + " INTEGER, " +
                        COL_RECORD_COUNT + " INTEGER, " +
                        COL_CATEGORY + " TEXT" +
                        " );";
        return COMMAND_CREATE_TABLE;
    }

    /**
     * Get the song with the given ID from the database.
     */
    public static synchronized Song get(long songId) {
        Cursor c;
        try {
            database().open();

            // The NUM_COL_ constants index positions in this projection, so adding or reordering a
            // key means shifting those constants too.
            String[] ALL_KEYS = new String[]{
                    "ID", COL_SONG_ID, COL_ARTIST_NAME, COL_ARTIST_ID, COL_SONG_TITLE,
                    COL_PUBLISHERS, COL_WRITERS, COL_TRACK_PRICE, COL_PRICE_DOLLAR, COL_PRICE_EURO,
                    COL_FEATURED, COL_PREVIEW_URL, COL_COVER_URL, COL_LISTEN_COUNT,
                    COL_RECORD_COUNT, COL_CATEGORY
            };
            // The long is concatenated straight into the clause with no selection arguments, so
            // song 42 yields song_id LIKE 42.
            String where = COL_SONG_ID + " LIKE " + songId;
            c = database().query(
                    TABLE_NAME,
                    ALL_KEYS,
                    where,
                    null,
                    null,
                    null,
                    null);
            // The cursor is read and closed inside the try, before the finally block closes the
            // database. Any exception is printed and get returns null, the same result as when no
            // row matches.
            return cursorToSong(c);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            database().close();
        }

        return null;
    }

    private static Song cursorToSong(@NotNull Cursor c) {
        Song song = null;

        // No matching row gives null; with several matches only the first row is used.
        if (c.getCount() == 0) {
            song = null;
        }
        else {
            c.moveToFirst();

            // The constructor receives the server song ID and the row's database ID from column 0.
            song = new Song(c.getLong(NUM_COL_SONG_ID), c.getInt(NUM_COL_ID));
            song.info().mArtistName = c.getString(NUM_COL_ARTIST_NAME);
            song.info().mArtistId = c.getInt(NUM_COL_ARTIST_ID);
            song.info().mSongTitle = c.getString(NUM_COL_SONG_TITLE);
            song.info().mPublishers = c.getString(NUM_COL_PUBLISHERS);
            song.info().mWriters = c.getString(NUM_COL_WRITERS);
            song.info().mPricePounds = c.getFloat(NUM_COL_TRACK_PRICE);
            song.info().mPriceDollar = c.getFloat(NUM_COL_PRICE_DOLLAR);
            song.info().mPriceEuros = c.getFloat(NUM_COL_PRICE_EURO);
            song.info().mFeatured = c.getString(NUM_COL_FEATURED).compareTo("true") == 0;
            song.info().mPreviewUrl = c.getString(NUM_COL_PREVIEW_URL);
            song.info().mCoverUrl = c.getString(NUM_COL_COVER_URL);
            // Counts come back as integers and are turned into strings again. For example, a
            // listen count of "007" that insert parsed to 7 reads back as "7".
            song.info().mListenCount = Integer.toString(c.getInt(NUM_COL_LISTEN_COUNT));
            song.info().mRecordingCount = Integer.toString(c.getInt(NUM_COL_RECORD_COUNT));
            song.info().mCategory = c.getString(NUM_COL_CATEGORY);

            DorviRaLog.log(
                    22,
                    4,
                    "DorviRa SDK",
                    "Found song : " + song.id() + " : " + song.songTitle());
        }
        // The cursor is closed here in both branches, so callers of cursorToSong must not use it
        // afterwards.
        c.close();

        return song;
    }
}
