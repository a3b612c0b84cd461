/*
 * Stores a UserTracks object in the users_tracks table as one row per pair of user id and track
 * id. insert writes a row for each track. update deletes the user's rows and rewrites them. The
 * static get reads the rows back and resolves each track id through TrackTable into a full Track.
 * Each entry point opens the shared database and closes it in finally.
 */
package com.dorvira.android.model.data.user.tracks;

import android.content.ContentValues;
import android.database.Cursor;

import com.dorvira.android.model.DorviRaLog;
import com.dorvira.android.model.data.database.DorviRaDBData;
import com.dorvira.android.model.data.database.DorviRaTable;
import com.dorvira.android.model.data.track.Track;
import com.dorvira.android.model.data.track.TrackTable;

public class UserTracksTable extends DorviRaTable {
    public static final String TABLE_NAME = "users_tracks";

    /**
     * These indexes must follow the projection order in get, since the cursor is read by position.
     */
    private static final String COL_USER_ID = "user_id";
    private static final int NUM_COL_USER_ID = 0;

    private static final String COL_TRACK_ID = "track_id";
    private static final int NUM_COL_TRACK_ID = 1;

    public UserTracksTable(DorviRaDBData data) {
        super(data);
    }

    @Override
    protected String tableName() {
        return TABLE_NAME;
    }

    @Override
    protected UserTracks data() {
        return (UserTracks) mData;
    }

    @Override
    public boolean getDetails() {
        // No detail loading is done, so false is returned.
        return false;
    }

    @Override
    public boolean insert() {
        try {
            database().open();
            for (Track track : data().info().list()) {
                // A failed row is printed and skipped; only an outer failure returns false.
                try {
                    ContentValues track_values = new ContentValues();
                    track_values.put(COL_USER_ID, data().id());
                    track_values.put(COL_TRACK_ID, track.id());
                    insert(track_values);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            database().close();
        }
        return true;
    }

    @Override
    public boolean update() {
        // Unlike the follower tables, this runs even for an empty list, so it deletes all of the
        // user's rows and writes none.
        try {
            database().open();
            // Deleting first stops duplicate pairs when insert writes the whole list again.
            delete(COL_USER_ID + "=?", new String[] { Long.toString(data().id()) });
            insert();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            database().close();
        }
        return true;
    }

    public static String createTableString() {
        // Produces "users_tracks (user_id INTEGER, track_id INTEGER );" for the caller to prefix.
        return TABLE_NAME +" (" + COL_USER_ID + " INTEGER, " + COL_TRACK_ID + " INTEGER );";
    }

    public static UserTracks get(long user_id) {
        UserTracks userTracks = null;
        try {
            database().open();

            // A LIKE filter with no wildcards on the concatenated id matches that user's rows.
            Cursor cursor = database().query(UserTracksTable.TABLE_NAME,
                new String[]{COL_USER_ID, COL_TRACK_ID},
                COL_USER_ID + " LIKE " + user_id, null, null, null, null);

            userTracks = cursorToUserTracks(cursor);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database().close();
        }
        // Null means either no rows or a caught exception, such as a missing track.
        return userTracks;
    }

    private static UserTracks cursorToUserTracks(Cursor cursor) {
        UserTracks usertracks;

        // Zero rows returns null, not an empty list.
        if (cursor.getCount() == 0)
            return null;

        cursor.moveToFirst();
        // The owner id comes from the first row, which matches every row under the filter.
        usertracks = new UserTracks(cursor.getLong(NUM_COL_USER_ID));

        for (int i = 0; i < cursor.getCount(); i++) {
            Track track = TrackTable.get(cursor.getLong(NUM_COL_TRACK_ID));
            if (track == null) {
                // THIS SHOULD NOT HAPPEN BUT IS A PRECAUTION
                DorviRaLog.log(8, 1, "DorviRa SDK", "ERROR THIS SHOULD NOT HAPPEN");
                throw new RuntimeException("track not in database");
            }
            // Tracks go straight into the list rather than through add, so duplicate rows produce
            // duplicate entries.
            usertracks.info().list().add(track);
            cursor.moveToNext();
        }
        cursor.close();
        return usertracks;
    }
}
