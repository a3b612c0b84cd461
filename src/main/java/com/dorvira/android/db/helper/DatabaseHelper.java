/*
 * Defines the schema of the app's SQLite database and lets SQLiteOpenHelper create it or rebuild
 * it. onCreate issues five CREATE TABLE statements. onUpgrade drops those tables and calls
 * onCreate again, so any version increase discards all stored data. Column names such as ID,
 * status, pack_id and catalogue_id are shared by several tables and must match the names that
 * data-access classes such as TrackBDD use.
 */
package com.dorvira.android.db.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    
	private static final String NOM_BDD = "dorvira_app.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on an existing database, which
	 * wipes every table.
	 */
	private static final int VERSION_BDD = 4;
    
    private static final String TABLE_PACKS = "packs";
    private static final String COL_ID = "ID";
    private static final String COL_PACK_ID = "pack_id";
    private static final String COL_PACK_PRICE = "pack_price";
    private static final String COL_CATEGORY = "category";
    private static final String COL_ICON_URL = "icon_url";
    private static final String COL_STATUS = "status";
    private static final String COL_CATALOGUE_ID = "catalogue_id";
    
    /**
     * These strings hold only the text after "CREATE TABLE", which onCreate adds in front.
     */
    private static final String CREATE_TABLE_PACKS = "packs (" + 
    COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
    COL_PACK_ID + " LONG," +
    COL_PACK_PRICE + " FLOAT," +
    COL_CATEGORY + " TEXT NOT NULL," +
    COL_ICON_URL + " TEXT NOT NULL," +
    COL_STATUS + " TEXT NOT NULL," +
    COL_CATALOGUE_ID + " LONG);";
    
    private static final String TABLE_TRACKS = "tracks";
	private static final String COL_ARTIST_NAME = "artist_name";
	private static final String COL_SONG_TITLE = "song_title";
	private static final String COL_TRACK_PRICE = "track_price";
	private static final String COL_FILE_URL = "file_url";
	private static final String COL_XML_URL = "xml_url";
	private static final String COL_COVER_URL = "cover_url";
	private static final String COL_EXPLICIT     = "explicit";
	private static final String COL_PREVIEW_URL = "preview_url";
	private static final String COL_NB_USER_RECORDINGS   = "nb_recordings";
	private static final String COL_ONLINE_COVER_URL = "online_cover_url";
	
	/**
	 * The tracks columns come out in this order, which matches the order TrackBDD projects. The
	 * names must stay identical to TrackBDD's constants.
	 */
	private static final String CREATE_TABLE_TRACKS = "tracks (" + 
	    COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
	    COL_PACK_ID + " LONG," +
	    COL_ARTIST_NAME + " TEXT NOT NULL," +
	    COL_SONG_TITLE + " TEXT NOT NULL," +
	    COL_TRACK_PRICE + " FLOAT," +
	    COL_STATUS + " TEXT NOT NULL," +
	    COL_FILE_URL + " TEXT," +
	    COL_XML_URL + " TEXT," +
	    COL_COVER_URL + " TEXT NOT NULL," +
	    COL_CATALOGUE_ID + " LONG," +
	    COL_EXPLICIT + " TEXT NOT NULL," +
	    COL_PREVIEW_URL + " TEXT NOT NULL," +
	    COL_NB_USER_RECORDINGS + " INTEGER," +
		COL_ONLINE_COVER_URL     + " TEXT);";
	
	
	private static final String TABLE_RATES = "rates";
	private static final String COL_USER_ID = "user_id";
	private static final String COL_TRACK_ID = "track_id";
	private static final String COL_RATE = "rate";
		
	private static final String CREATE_TABLE_RATES = "rates (" + 
	    COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
	    COL_USER_ID + " INTEGER," +
	    COL_TRACK_ID + " INTEGER," +
	    COL_RATE + " INTEGER);";
	    
	    
	private static final String TABLE_FOLLOWS = "follows";
	private static final String COL_USER_NAME = "user_name";
	
	private static final String CREATE_TABLE_FOLLOWS = "follows (" + 
		COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
		COL_USER_NAME + " TEXT);";

		  
    private static final String TABLE_ARTISTS = "artists";
    private static final String COL_NAME = "name";
        
    private static final String CREATE_TABLE_ARTISTS = "artists (" + 
    COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
    COL_NAME + " TEXT);";
    
    
	/**
	 * Every instance opens the same file name at the same version. TrackBDD passes a null factory,
	 * which selects the default cursor.
	 */
	public DatabaseHelper(final Context context, final SQLiteDatabase.CursorFactory factory) {
		super(context, NOM_BDD, factory, VERSION_BDD);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + CREATE_TABLE_PACKS);
		db.execSQL("CREATE TABLE " + CREATE_TABLE_TRACKS);
		db.execSQL("CREATE TABLE " + CREATE_TABLE_RATES);
		db.execSQL("CREATE TABLE " + CREATE_TABLE_FOLLOWS);
		db.execSQL("CREATE TABLE " + CREATE_TABLE_ARTISTS);
	}

	/**
	 * artists is dropped with IF EXISTS, so an upgrade still goes through when that table is
	 * absent. The other four tables must already exist.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE " + TABLE_PACKS);
		db.execSQL("DROP TABLE " + TABLE_TRACKS);
		db.execSQL("DROP TABLE " + TABLE_RATES);
		db.execSQL("DROP TABLE " + TABLE_FOLLOWS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_ARTISTS);
		// Rebuilds the full current schema on the emptied database.
		onCreate(db);
	}

}
