/*
 * Keeps a recordings table whose rows hold only an auto-increment ID and a recording's id. insert
 * and update each open the database, write one row and close the database in finally. insert first
 * calls getDetails, which looks the id up through the static get. When a row is found, getDetails
 * copies that row's DB id onto this object. get builds its result from the query cursor with
 * cursorToRecording.
 */
package com.dorvira.android.model.data.recording;

import android.content.ContentValues;
import android.database.Cursor;

import com.dorvira.android.model.data.database.DorviRaUniqueDBData;
import com.dorvira.android.model.data.database.DorviRaUniqueTable;

public class RecordingTable extends DorviRaUniqueTable {
    /** Table name. */
    public static final String TABLE_NAME = "recordings";

    /** Table columns. */
    private static final String COL_RECORDING_ID = "recording_id";
    static final int NUM_COL_RECORDING_ID = 1; // Column 0 is the ID column

    public RecordingTable(DorviRaUniqueDBData data) {
        super(data);
    }

    @Override
    protected String tableName() {
        return TABLE_NAME;
    }

    @Override
    protected Recording data() {
        return (Recording) mData;
    }

    @Override
    public boolean getDetails() {
        // Stays false when get returns null, either because no row matched or because the query
        // threw.
        boolean rv = false;
        //get the recording from its unique id
        Recording rcd = get(data().id());

        if (rcd != null) {
            rv = true; //we found the recording
            setDBId(rcd.dBId());  //set the recording's DBID
        }
        return rv;
    }

    @Override
    public boolean insert() {
        try {
            database().open();

            // A true result makes insert return false without writing. finally still closes the
            // database on this early return.
            if (getDetails()) {
                return false;
            }

            ContentValues values = new ContentValues();
            values.put(COL_RECORDING_ID, data().id());
            insert(values);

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
        try {
            database().open();
            ContentValues values = new ContentValues();
            values.put(COL_RECORDING_ID, data().id());
            update(values);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            database().close();
        }
        return true;
    }

    /**
     * Gives the text that follows CREATE TABLE, for example "recordings (ID INTEGER PRIMARY KEY
     * AUTOINCREMENT, recording_id LONG);", without those two words.
     */
    public static String createTableString() {
        return TABLE_NAME +  " " +
                "(ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                COL_RECORDING_ID + " LONG);";
    }

    private static Recording get(long id) {
        Recording rcd = null;
        try {
            database().open();
            //we create a query to search in the database
            Cursor c = database().query(TABLE_NAME, new String[] {"ID", COL_RECORDING_ID}, COL_RECORDING_ID + " LIKE " + id, null, null, null, null);
            rcd = cursorToRecording(c);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database().close();
        }

        return rcd;
    }

    private static Recording cursorToRecording(Cursor c) {
        return null;
    }

}
