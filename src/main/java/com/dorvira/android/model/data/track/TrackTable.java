package com.dorvira.android.model.data.track;

import android.content.ContentValues;
import android.database.Cursor;

import com.dorvira.android.model.DorviRaLog;
import com.dorvira.android.model.data.database.DorviRaUniqueDBData;
import com.dorvira.android.model.data.database.DorviRaUniqueTable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TrackTable extends DorviRaUniqueTable
{
	public static final String TABLE_NAME = "tracks";
	
	private static final String COL_SONG_ID         = "song_id";
	private static final String COL_TRACK_ID        = "track_id";
	private static final String COL_TYPE        	= "type";
	private static final String COL_XML_LYRICS_URL = "xml_lyrics_url";
	private static final String COL_BACKING_TRACK_URL = "backing_track_url";
	private static final String COL_VIDEO_LYRICS_URL = "video_lyrics_url";
	private static final String COL_LISTEN_COUNT = "listen_count";
	private static final String COL_RECORD_COUNT = "record_count";
	private static final String COL_UNLOCKABLE = "unlockable";
	private static final String COL_ORIGINAL = "original";
	private static final String COL_HAS_XML_LYRICS = "has_xml_lyrics";
	
	/**
	 * Each index is a position in the column array passed to query() in get() and getBySongId(),
	 * where position 0 is "ID". The indexes do not follow the table's column order, so keep them
	 * in step with that array.
	 */
	private static final int NUM_COL_TRACK_ID = 1;
	private static final int NUM_COL_SONG_ID = 2;
	private static final int NUM_COL_TYPE = 3;
	private static final int NUM_COL_XML_LYRICS_URL = 4;
	private static final int NUM_COL_BACKING_TRACK_URL = 5;
	private static final int NUM_COL_VIDEO_LYRICS_URL = 6;
	private static final int NUM_COL_LISTEN_COUNT = 7;
	private static final int NUM_COL_RECORD_COUNT = 8;
	private static final int NUM_COL_UNLOCKABLE = 9;
	private static final int NUM_COL_ORIGINAL = 10;
	private static final int NUM_COL_HAS_XML_LYRICS = 11;

	// Constructor
	//////////////
	
	public TrackTable(DorviRaUniqueDBData theData) 
	{
		super(theData);
	}	
	
	@NotNull
    @Override 
    protected String tableName()
    {
    	return TABLE_NAME;
    }
    
    @NotNull
    @Override
	protected Track data()
    {
    	return (Track)mData;
    }
    
	// Data manipulation
	////////////////////
	
	// See if the Track already exists in the db and set its DB id
    @Nullable
	@Override
	public boolean getDetails() 
	{
		// A stored row is matched on the DorviRa track id. When one is found, its local row id is
		// copied onto this object.
		Track aTrack = get(data().id());
		if (aTrack != null) {
			setDBId(aTrack.dBId());
			return true;
		}
		return false;
	}

	@Override
	public boolean insert() 
	{
		try 
		{
			// Every path, including the early return and any exception, closes the database in the
			// finally block.
			database().open();
			
			// First search by DorviRa id to see if we already have this Track
			if (getDetails()) {
				// An existing track is left untouched and reported as not inserted. Use update()
				// to change its stored values.
				return false;
			}
			
			// Insert a new value
			// Create a handle to the values of the data object
			ContentValues values = new ContentValues();
	
			// Insert all its values
			values.put(COL_TRACK_ID, data().id());
			values.put(COL_SONG_ID, data().songId());
			values.put(COL_TYPE, data().type());
			values.put(COL_BACKING_TRACK_URL, data().backingTrackUrl());
			values.put(COL_VIDEO_LYRICS_URL, data().videoUrl());
			// Booleans are stored as the TEXT "true" or "false", and openCursorToTrack turns them
			// back by comparing with "true".
			values.put(COL_HAS_XML_LYRICS, data().hasXmlLyrics() ? "true" : "false");
			values.put(COL_XML_LYRICS_URL, data().xmlLyricsUrl());	
			// The counts arrive as strings and are stored as INTEGER, with null becoming 0. A
			// non-numeric string such as "12k" throws, which the catch below turns into a false
			// return with nothing inserted.
			values.put(COL_LISTEN_COUNT, data().listensCount() != null ? Integer.parseInt(data().listensCount()) : 0);
			values.put(COL_RECORD_COUNT, data().recordingsCount() != null ? Integer.parseInt(data().recordingsCount()) : 0);
			values.put(COL_ORIGINAL, data().isOriginalVersion() ? "true" : "false");
			values.put(COL_UNLOCKABLE, data().unlockable() ? "true" : "false");
			
			// Put it in the database
			insert(values);
			return true;
		}
		catch (Exception ex) { ex.printStackTrace(); return false; }				
		finally { database().close(); }
	}

	@Override
	public boolean update() 
	{
		// This writes the same column set as insert(), so a column added to one must be added to
		// the other.
		try
		{
			database().open();
			
			// Create a handle to the values of the data object
			ContentValues values = new ContentValues();
			
			// Insert all its values
			values.put(COL_TRACK_ID, data().id());
			values.put(COL_SONG_ID, data().songId());
			values.put(COL_TYPE, data().type());
			values.put(COL_BACKING_TRACK_URL, data().backingTrackUrl());
			values.put(COL_VIDEO_LYRICS_URL, data().videoUrl());
			values.put(COL_HAS_XML_LYRICS, data().hasXmlLyrics() ? "true" : "false");
			values.put(COL_XML_LYRICS_URL, data().xmlLyricsUrl());	
			values.put(COL_LISTEN_COUNT, data().listensCount() != null ? Integer.parseInt(data().listensCount()) : 0);
			values.put(COL_RECORD_COUNT, data().recordingsCount() != null ? Integer.parseInt(data().recordingsCount()) : 0);
			values.put(COL_ORIGINAL, data().isOriginalVersion() ? "true" : "false");
			values.put(COL_UNLOCKABLE, data().unlockable() ? "true" : "false");
			
			// Put it in the database
			update(values);
			return true;
		}
		catch (Exception ex) { ex.printStackTrace(); return false; }
		finally { database().close(); }
	}

	// SQLite methods
	/////////////////
	
	@NotNull
	public static String createTableString()
	{
		// The string starts at the table name and has no leading SQL keyword. The column order
		// here does not have to match the NUM_COL indexes, because reads go through an explicit
		// projection.
		return "" + TABLE_NAME + " (" + 
				"ID" + " INTEGER PRIMARY KEY AUTOINCREMENT, " + 
				COL_TRACK_ID + " LONG, " + 
				COL_SONG_ID + " LONG, " +
				COL_TYPE + " TEXT, " + 
				COL_BACKING_TRACK_URL + " TEXT, " + 
				COL_HAS_XML_LYRICS + " TEXT, " + 
				COL_XML_LYRICS_URL + " TEXT, " + 
				COL_VIDEO_LYRICS_URL + " TEXT, " + 
				COL_LISTEN_COUNT + " INTEGER, " + 
				COL_RECORD_COUNT + " INTEGER, " + 
				COL_ORIGINAL + " TEXT, " + 
				COL_UNLOCKABLE + " TEXT " + ");";
	}

    // Data getters
    ///////////////
    
    @Nullable
    public static Track get(long anId)
    {
		try
		{
			// Open the database before use
			database().open();
			
			Cursor c = database().query(TABLE_NAME, new String[] { "ID", COL_TRACK_ID, 
					COL_SONG_ID, COL_TYPE, COL_XML_LYRICS_URL, COL_BACKING_TRACK_URL,
					COL_VIDEO_LYRICS_URL, COL_LISTEN_COUNT, COL_RECORD_COUNT, COL_UNLOCKABLE, 
					COL_ORIGINAL, COL_HAS_XML_LYRICS }, COL_TRACK_ID + " LIKE " + anId, null, null, null, null);
			
			return cursorToTrack(c);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally 
		{
			// Close the database when we don't need it anymore
			database().close();
		}		
		
    	// Reached only when the query or the cursor conversion throws. A query with no matching
    	// row returns null through cursorToTrack instead.
    	return null;
    }
    
    @Nullable
    public static TrackList getBySongId(long aSongId)
    {
		try
		{
			// Open the database before use
			database().open();
			
			Cursor c = database().query(TABLE_NAME, new String[] { "ID", COL_TRACK_ID, 
					COL_SONG_ID, COL_TYPE, COL_XML_LYRICS_URL, COL_BACKING_TRACK_URL,
					COL_VIDEO_LYRICS_URL, COL_LISTEN_COUNT, COL_RECORD_COUNT, COL_UNLOCKABLE, 
					COL_ORIGINAL, COL_HAS_XML_LYRICS }, COL_SONG_ID + " LIKE " + aSongId, null, null, null, null);
			
			return cursorToTrackList(c);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally 
		{
			database().close();
		}		
		
    	return null;
    }

	/**
	 * If several rows share the track id, only the first one is turned into a Track.
	 */
	@Nullable
	private static Track cursorToTrack(@NotNull Cursor c)
	{
        // If there's no detail, return a null pointer
		if (c.getCount() == 0) {
			return null;
		}
		else
		{
			// Get the first answer
			 c.moveToFirst();
            // Create the object
            Track aTrack = openCursorToTrack(c);
            c.close();
			 return aTrack;
		}
	}
	
	@NotNull
	private static TrackList cursorToTrackList(@NotNull Cursor c)
	{
        // If there's no detail, return a null pointer
		TrackList tracksList;
		// The cursor is walked once, from the first row to the last, adding one Track per row in
		// cursor order.
		if (c.getCount() == 0) {
			tracksList = null;
		}
		else
		{
			// Create an empty list
			 tracksList = new TrackList();
			 // Go to first track in list
			 c.moveToFirst();
			 // Fill the list with all tracks in the table
			 for (int i = 0; i < c.getCount(); i++) {
                 // Create track 
                 Track aTrack = openCursorToTrack(c);
				 tracksList.add(aTrack);
				 c.moveToNext();
			 }
			 
			 // Close the cursor
			 c.close();
		}
		
		return tracksList;
	}
	
	@NotNull
	private static Track openCursorToTrack(@NotNull Cursor c)
    {
        // Create a new track
		 Track aTrack = new Track(c.getLong(NUM_COL_TRACK_ID), c.getInt(NUM_COL_ID));
		 // Add its data
		 aTrack.info().mSongId = c.getLong(NUM_COL_SONG_ID);
		 aTrack.info().mType = c.getString(NUM_COL_TYPE);
		 aTrack.info().mBackingTrackUrl = c.getString(NUM_COL_BACKING_TRACK_URL);
		 aTrack.info().mHasXmlLyrics = c.getString(NUM_COL_HAS_XML_LYRICS).compareTo("true") == 0;
		 aTrack.info().mXmlLyricsUrl = c.getString(NUM_COL_XML_LYRICS_URL);
		 aTrack.info().mVideoUrl = c.getString(NUM_COL_VIDEO_LYRICS_URL);
		 aTrack.info().mIsOriginalVersion = c.getString(NUM_COL_ORIGINAL).compareTo("true") == 0;
		 aTrack.info().mUnlockable = c.getString(NUM_COL_UNLOCKABLE).compareTo("true") == 0;
		 // Counts are turned back into strings to match the string form used by insert() and
		 // update(), so a stored 7 becomes "7".
		 aTrack.info().mListenCount = Integer.toString(c.getInt(NUM_COL_LISTEN_COUNT));
		 aTrack.info().mRecordingsCount = Integer.toString(c.getInt(NUM_COL_RECORD_COUNT));
			 
		 DorviRaLog.log(22, 4, "DorviRa SDK", "Found track : " + aTrack.id() + " : " + aTrack.songId());

		 return aTrack;
    }
}
