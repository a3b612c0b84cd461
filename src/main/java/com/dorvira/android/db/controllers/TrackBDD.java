/*
 * Stores and reads OldTrack objects in the "tracks" table of the app's SQLite database. The
 * constructor only builds a DatabaseHelper. open() or init() puts a writable database into the
 * shared bdd field, and every other method works through it. Most query methods call init() first.
 * getNumberOfEntries, insertTrack, updateItem and getItemByCatalogueId use bdd directly, so open()
 * must have succeeded before them. Each query selects the same fourteen columns in one fixed
 * order, and cursorToList and cursorToItem turn the rows back into OldTrack objects by reading
 * them at those positions.
 */
package com.dorvira.android.db.controllers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.dorvira.android.db.helper.DatabaseHelper;
import com.dorvira.android.db.models.OldTrack;

import java.util.ArrayList;
import java.util.List;

public class TrackBDD
{
	private static final String TABLE_TRACKS = "tracks";
	
	/**
	 * Each NUM_COL_* value is a position in the column arrays the query methods pass to query(),
	 * not a position in the table itself. A new column must be added to every array and given a
	 * matching index here.
	 */
	private static final String COL_ID = "ID";
	// col 0
	private static final int NUM_COL_ID = 0;
	private static final String COL_PACK_ID = "pack_id";
	// col 1
	private static final int NUM_COL_PACK_ID = 1;
	private static final String COL_ARTIST_NAME = "artist_name";
	// col 2
	private static final int NUM_COL_ARTIST_NAME = 2;
	private static final String COL_SONG_TITLE = "song_title";
	// col 3
	private static final int NUM_COL_SONG_TITLE = 3;
	private static final String COL_TRACK_PRICE = "track_price";
	// col 4
	private static final int NUM_COL_TRACK_PRICE = 4;
	private static final String COL_STATUS = "status";
	// col 5
	private static final int NUM_COL_STATUS = 5;
	private static final String COL_FILE_URL = "file_url";
	// col 6
	private static final int NUM_COL_FILE_URL = 6;
	private static final String COL_XML_URL = "xml_url";
	// col 7
	private static final int NUM_COL_XML_URL = 7;
	private static final String COL_COVER_URL = "cover_url";
	// col 8
	private static final int NUM_COL_COVER_URL = 8;
	private static final String COL_CATALOGUE_ID = "catalogue_id";
	// col 9
	private static final int NUM_COL_CATALOGUE_ID = 9;
	/**
	 * Only the exact text "true" reads back as explicit; any other stored value becomes false.
	 */
	private static final String COL_EXPLICIT = "explicit";
	// col 10 - string false/true
	private static final int NUM_COL_EXPLICIT = 10;
	
	private static final String COL_PREVIEW_URL = "preview_url";
	// col 11
	private static final int NUM_COL_PREVIEW_URL = 11;
	
	private static final String COL_NB_USER_RECORDINGS = "nb_recordings";
	// col 12
	private static final int NUM_COL_NB_USER_RECORDINGS = 12;
	
	private static final String COL_ONLINE_COVER_URL = "online_cover_url";
	// col 13
	private static final int NUM_COL_ONLINE_COVER_URL = 13;
	
	
	
	/**
	 * Null until open() or init() succeeds; all queries, inserts, updates and deletes share this
	 * one connection.
	 */
	private SQLiteDatabase bdd;
	private DatabaseHelper maBaseSQLite;
	private Context baseContext;
	
	/**
	 * Nothing is opened here; the context is kept so init() can rebuild the helper later.
	 */
	public TrackBDD(final Context context) {
		maBaseSQLite = new DatabaseHelper(context, null);
		baseContext = context;
	}
    
    /**
     * On SQLException the error is only logged and bdd keeps its previous value, which is null on
     * a first call.
     */
    public void open(){
    	try {
    		bdd = maBaseSQLite.getWritableDatabase();
    	} catch (SQLException sqle) {
    		Log.e(this.getClass().getSimpleName() , "SQL Exception open DB: " + sqle);
    	}
    }
    
    /**
     * Needs a prior successful open(). Methods that call init() reopen afterwards because init()
     * checks isOpen(); the other methods do not.
     */
    public void close() {
    	bdd.close();    
    }
    
    public SQLiteDatabase getBDD(){
    	return bdd;
    }
    
    /**
     * Opens lazily: it rebuilds the helper if it is missing and reopens when bdd is null or has
     * been closed.
     */
    private void init() {
    	if (maBaseSQLite == null) {
    		maBaseSQLite = new DatabaseHelper(baseContext, null);
    	}
    	
    	if (bdd == null || !bdd.isOpen()) {
    		try {
        		bdd = maBaseSQLite.getWritableDatabase();
        	} catch (SQLException sqle) {
        		Log.e(this.getClass().getSimpleName() , "SQL Exception open DB: " + sqle);
        	}
    	}
    }
    
    /**
     * Counts every row in the table through a single-value statement, without calling init().
     */
    public long getNumberOfEntries()
    {
    	String sql = "SELECT COUNT(*) FROM " + TABLE_TRACKS;
    	SQLiteStatement statement = bdd.compileStatement(sql);
    	long count = statement.simpleQueryForLong();
    	return count;
    }
    
    /**
     * The pack id is quoted into the SQL text and compared with pack_id, so packId 3 counts the
     * rows whose pack_id is 3.
     */
    public long getNumberOfEntries(final int packId)
    {
    	String sql = "SELECT COUNT(*) FROM " + TABLE_TRACKS + " WHERE " + COL_PACK_ID + " ='" + packId + "'";
    	SQLiteStatement statement = bdd.compileStatement(sql);
    	long count = statement.simpleQueryForLong();
    	return count;
    }
    
    /**
     * ID is left out so SQLite assigns it through AUTOINCREMENT. The result is the new row id, or
     * -1 if the insert fails.
     */
    public long insertTrack(final OldTrack track) {
    	ContentValues values = new ContentValues();
        values.put(COL_PACK_ID, track.getPackId());
        values.put(COL_ARTIST_NAME, track.getArtistName());
        values.put(COL_SONG_TITLE, track.getSongTitle());
        values.put(COL_TRACK_PRICE, track.getTrackPrice());
        values.put(COL_STATUS, track.getStatus());
        values.put(COL_FILE_URL, track.getFileUrl());
        values.put(COL_XML_URL, track.getXmlUrl());
        values.put(COL_COVER_URL, track.getCoverUrl());
        values.put(COL_CATALOGUE_ID, track.getCatalogue_id());
        // The boolean is written as the text "true" or "false", which is the form the cursor
        // readers compare against.
        values.put(COL_EXPLICIT, track.isExplicit() ? "true" : "false");
        values.put(COL_PREVIEW_URL, track.getPreviewUrl());
        values.put(COL_NB_USER_RECORDINGS, track.getNbRecordings());
        values.put(COL_ONLINE_COVER_URL, track.getOnlineCoverUrl());
        return bdd.insert(TABLE_TRACKS, null, values);
    }
    
    /**
     * Writes every field except ID into the row whose ID equals track.getId(). The result is the
     * number of rows changed, so 0 means no row had that ID.
     */
    public long updateItem(final OldTrack track) {
    	ContentValues values = new ContentValues();
        values.put(COL_PACK_ID, track.getPackId());
        values.put(COL_ARTIST_NAME, track.getArtistName());
        values.put(COL_SONG_TITLE, track.getSongTitle());
        values.put(COL_TRACK_PRICE, track.getTrackPrice());
        values.put(COL_STATUS, track.getStatus());
        values.put(COL_FILE_URL, track.getFileUrl());
        values.put(COL_XML_URL, track.getXmlUrl());
        values.put(COL_COVER_URL, track.getCoverUrl());
        values.put(COL_CATALOGUE_ID, track.getCatalogue_id());
        values.put(COL_EXPLICIT, track.isExplicit() ? "true" : "false");
        values.put(COL_PREVIEW_URL, track.getPreviewUrl());
        values.put(COL_NB_USER_RECORDINGS, track.getNbRecordings());
        values.put(COL_ONLINE_COVER_URL, track.getOnlineCoverUrl());
    	return bdd.update(TABLE_TRACKS, values, COL_ID + " = " + track.getId(), null);
    }
    
    /**
     * Returns every track ordered by song title, or null when the table is empty.
     */
    public List<OldTrack> getAllItems(){
    	init();
    	Cursor c = bdd.query(TABLE_TRACKS,
    			new String[] {COL_ID, COL_PACK_ID, COL_ARTIST_NAME, COL_SONG_TITLE, COL_TRACK_PRICE, COL_STATUS,
    						  COL_FILE_URL, COL_XML_URL, COL_COVER_URL, COL_CATALOGUE_ID, COL_EXPLICIT,
    						  COL_PREVIEW_URL, COL_NB_USER_RECORDINGS, COL_ONLINE_COVER_URL}, null, null, null, null, COL_SONG_TITLE);
    	// ici tri par song_title
    	return cursorToList(c);
    }
    
    /**
     * Keeps only rows with status "downloaded" in the given pack, ordered by song title. LIKE
     * without wildcards acts as an equality test that ignores ASCII case.
     */
    public List<OldTrack> getPurchasedTracksByPackId(final long id){
    	init();
    	Cursor c = bdd.query(TABLE_TRACKS,
    			new String[] {COL_ID, COL_PACK_ID, COL_ARTIST_NAME, COL_SONG_TITLE, COL_TRACK_PRICE, COL_STATUS,
    						  COL_FILE_URL, COL_XML_URL, COL_COVER_URL, COL_CATALOGUE_ID, COL_EXPLICIT,
    						  COL_PREVIEW_URL, COL_NB_USER_RECORDINGS, COL_ONLINE_COVER_URL}, COL_STATUS + " LIKE \"downloaded\" AND " + COL_PACK_ID + " LIKE " + id, null, null, null, COL_SONG_TITLE);
    	return cursorToList(c);
    }
    
    /**
     * The id is bound as a parameter. Only the first matching row becomes the result, and null
     * comes back if no row matches.
     */
    public OldTrack getItemById(final String id){
    	init();
    	Cursor c = bdd.query(TABLE_TRACKS,
    			new String[] {COL_ID, COL_PACK_ID, COL_ARTIST_NAME, COL_SONG_TITLE, COL_TRACK_PRICE, COL_STATUS,
    						  COL_FILE_URL, COL_XML_URL, COL_COVER_URL, COL_CATALOGUE_ID, COL_EXPLICIT,
    						  COL_PREVIEW_URL, COL_NB_USER_RECORDINGS, COL_ONLINE_COVER_URL}, COL_ID + " LIKE ?", new String[] {String.valueOf(id)}, null, null, null);
    	return cursorToItem(c);
    }
    
    /**
     * Like getItemById but matched on catalogue_id. It skips init(), so it needs an open database.
     */
    public OldTrack getItemByCatalogueId(final long catalogue_id) {
    	Cursor c = bdd.query(TABLE_TRACKS,
    			new String[] {COL_ID, COL_PACK_ID, COL_ARTIST_NAME, COL_SONG_TITLE, COL_TRACK_PRICE, COL_STATUS,
    						  COL_FILE_URL, COL_XML_URL, COL_COVER_URL, COL_CATALOGUE_ID, COL_EXPLICIT,
    						  COL_PREVIEW_URL, COL_NB_USER_RECORDINGS, COL_ONLINE_COVER_URL}, COL_CATALOGUE_ID + " LIKE \"" + catalogue_id + "\"", null, null, null, null);
    	return cursorToItem(c);
    }
    
    /**
     * Tracks of one pack ordered by track_price, cheapest first.
     */
    public List<OldTrack> getTracksByPackId(long pack_id){
    	init();
    	Cursor c = bdd.query(TABLE_TRACKS,
    			new String[] {COL_ID, COL_PACK_ID, COL_ARTIST_NAME, COL_SONG_TITLE, COL_TRACK_PRICE, COL_STATUS,
    						  COL_FILE_URL, COL_XML_URL, COL_COVER_URL, COL_CATALOGUE_ID, COL_EXPLICIT,
    						  COL_PREVIEW_URL, COL_NB_USER_RECORDINGS, COL_ONLINE_COVER_URL}, COL_PACK_ID + " LIKE \"" + pack_id +"\"", null, null, null, COL_TRACK_PRICE);
    	// ici tri par prix
    	return cursorToList(c);
    }
    
	/**
	 * Rows whose status is "free", in no guaranteed order.
	 */
	public List<OldTrack> getFreeTracks() {
		init();
		Cursor c = bdd.query(TABLE_TRACKS,
    			new String[] {COL_ID, COL_PACK_ID, COL_ARTIST_NAME, COL_SONG_TITLE, COL_TRACK_PRICE, COL_STATUS,
    						  COL_FILE_URL, COL_XML_URL, COL_COVER_URL, COL_CATALOGUE_ID, COL_EXPLICIT,
    						  COL_PREVIEW_URL, COL_NB_USER_RECORDINGS, COL_ONLINE_COVER_URL}, COL_STATUS + " LIKE \"free\"", null, null, null, null);
    	return cursorToList(c);
	}
    
	/**
	 * Tracks that are either free or downloaded, grouped in pack_id order.
	 */
	public List<OldTrack> getFreeAndDownloadedTracks() {
		init();
    	Cursor c = bdd.query(TABLE_TRACKS,
    			new String[] {COL_ID, COL_PACK_ID, COL_ARTIST_NAME, COL_SONG_TITLE, COL_TRACK_PRICE, COL_STATUS,
    						  COL_FILE_URL, COL_XML_URL, COL_COVER_URL, COL_CATALOGUE_ID, COL_EXPLICIT, COL_PREVIEW_URL, COL_NB_USER_RECORDINGS, COL_ONLINE_COVER_URL}, COL_STATUS
    						  + " LIKE \"free\" OR " + COL_STATUS + " LIKE \"downloaded\"", null, null, null, COL_PACK_ID);
    	return cursorToList(c);
	}
	
	public List<OldTrack> getDownloadedTracks() {
		init();
    	Cursor c = bdd.query(TABLE_TRACKS,
    			new String[] {COL_ID, COL_PACK_ID, COL_ARTIST_NAME, COL_SONG_TITLE, COL_TRACK_PRICE, COL_STATUS,
    						  COL_FILE_URL, COL_XML_URL, COL_COVER_URL, COL_CATALOGUE_ID, COL_EXPLICIT,
    						  COL_PREVIEW_URL, COL_NB_USER_RECORDINGS, COL_ONLINE_COVER_URL}, COL_STATUS + " LIKE \"downloaded\"", null, null, null, COL_PACK_ID);
    	return cursorToList(c);
	}
	
	/**
	 * The parentheses keep the pack filter applied to both statuses. Without them, AND binds
	 * tighter than OR, and free tracks from every pack would be returned.
	 */
	public List<OldTrack> getFreeAndDownloadedTracksForPack(final long id) {
		init();
    	Cursor c = bdd.query(TABLE_TRACKS,
    			new String[] {COL_ID, COL_PACK_ID, COL_ARTIST_NAME, COL_SONG_TITLE, COL_TRACK_PRICE, COL_STATUS,
    						  COL_FILE_URL, COL_XML_URL, COL_COVER_URL, COL_CATALOGUE_ID, COL_EXPLICIT,
    						  COL_PREVIEW_URL, COL_NB_USER_RECORDINGS, COL_ONLINE_COVER_URL}, "(" + COL_STATUS + " LIKE \"free\" OR "
    						  		+ COL_STATUS + " LIKE \"downloaded" 
    						  		+ "\") AND " + COL_PACK_ID + " LIKE \"" + id + "\"", null, null, null, COL_PACK_ID);
    	return cursorToList(c);
	}
	
    /**
     * Deletes every track and returns how many rows were removed.
     */
    public int removeAll() {
    	init();
    	return bdd.delete(TABLE_TRACKS, null, null);
    }
    
    /**
     * Walks the cursor getCount() times, reading each column by its NUM_COL_* position. A
     * three-row cursor becomes a three-element list in the cursor's order. Zero rows give null,
     * not an empty list.
     */
    private List<OldTrack> cursorToList(final Cursor c){
    	List<OldTrack> tracksList = null;
    	if (c.getCount() == 0) {
    		// nothing
    	} else {
    		tracksList = new ArrayList<OldTrack>();
    		int i= 0;
    		c.moveToFirst();
    		while (i < c.getCount()) {
    			OldTrack track = new OldTrack();
    			track.setId(c.getInt(NUM_COL_ID));
    			track.setPackId(c.getInt(NUM_COL_PACK_ID));
    			track.setArtistName(c.getString(NUM_COL_ARTIST_NAME));
    			track.setSongTitle(c.getString(NUM_COL_SONG_TITLE));
    			track.setTrackPrice(c.getFloat(NUM_COL_TRACK_PRICE));
    			track.setStatus(c.getString(NUM_COL_STATUS));
    			track.setFileUrl(c.getString(NUM_COL_FILE_URL));
    			track.setXmlUrl(c.getString(NUM_COL_XML_URL));
    			track.setCoverUrl(c.getString(NUM_COL_COVER_URL));
    			track.setCatalogue_id(c.getLong(NUM_COL_CATALOGUE_ID));
    			track.setExplicit(c.getString(NUM_COL_EXPLICIT).equals("true") ? true : false); // string "false/true" taken from db
    			track.setPreviewUrl(c.getString(NUM_COL_PREVIEW_URL));
    			track.setNbRecordings(c.getInt(NUM_COL_NB_USER_RECORDINGS));
    			track.setOnlineCoverUrl(c.getString(NUM_COL_ONLINE_COVER_URL));
    			tracksList.add(track);
    			c.moveToNext();
    			i++;
    		}
    		c.close();
    	}
        return tracksList;
    }
    
    /**
     * Builds a track from the first row only; any further matching rows are ignored. Zero rows
     * give null.
     */
    private OldTrack cursorToItem(final Cursor c){
    	OldTrack track = null;
    	if (c.getCount() == 0) {
    		// nothing
    	} else {
    		c.moveToFirst();
    		track = new OldTrack();
    		track.setId(c.getInt(NUM_COL_ID));
    		track.setPackId(c.getInt(NUM_COL_PACK_ID));
    		track.setArtistName(c.getString(NUM_COL_ARTIST_NAME));
    		track.setSongTitle(c.getString(NUM_COL_SONG_TITLE));
    		track.setTrackPrice(c.getFloat(NUM_COL_TRACK_PRICE));
    		track.setStatus(c.getString(NUM_COL_STATUS));
			track.setFileUrl(c.getString(NUM_COL_FILE_URL));
			track.setXmlUrl(c.getString(NUM_COL_XML_URL));
			track.setCoverUrl(c.getString(NUM_COL_COVER_URL));
			track.setCatalogue_id(c.getLong(NUM_COL_CATALOGUE_ID));
			track.setExplicit(c.getString(NUM_COL_EXPLICIT).equals("true") ? true : false); // string "false/true" taken from db
			track.setPreviewUrl(c.getString(NUM_COL_PREVIEW_URL));
			track.setNbRecordings(c.getInt(NUM_COL_NB_USER_RECORDINGS));
			track.setOnlineCoverUrl(c.getString(NUM_COL_ONLINE_COVER_URL));
    		c.close();
    	}
        return track;
    }


}
