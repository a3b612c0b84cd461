/*
 * Creates the app's SQLite schema and hands out one shared, reference-counted writable connection
 * to it. SQLiteOpenHelper runs onCreate the first time the file is used and onUpgrade when the
 * version rises; both build every table from its table class's definition string. Callers must
 * pair every open() with a close(). The connection and its count are static, so all helper
 * instances share them. query, insert, update and delete only act while that connection is open.
 */
package com.dorvira.android.model.data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorvira.android.model.DorviRaLog;
import com.dorvira.android.model.data.genre.GenreTable;
import com.dorvira.android.model.data.recording.RecordingTable;
import com.dorvira.android.model.data.song.SongTable;
import com.dorvira.android.model.data.track.TrackTable;
import com.dorvira.android.model.data.user.UserTable;
import com.dorvira.android.model.data.user.followers.UserFollowersTable;
import com.dorvira.android.model.data.user.following.UserFollowingTable;
import com.dorvira.android.model.data.user.tracks.UserTracksTable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The class is in charge of managing the database.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String BDD_NAME = "dorvira.db";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, which drops every
     * table and its rows before recreating them.
     */
    private static final int BDD_VERSION = 1;

    /**
     * Number of open() calls not yet matched by close(); it is static, so it counts across all
     * helper instances.
     */
    private static int mDBRef = 0;

    /**
     * The one connection shared by every instance; it is null before the first open() and again
     * after the count falls back to zero.
     */
    @Nullable
    private static SQLiteDatabase mDB;

    public DatabaseHelper(Context context) {

        super(context, BDD_NAME, null, BDD_VERSION);
    }

    @Override
    public synchronized void onCreate(SQLiteDatabase db) {

        // Each table string supplies the name and column list that follow CREATE TABLE. Any
        // failure is only printed, so the tables after the failing one are not created.
        try {

            // Songs
            String songTableString = SongTable.createTableString();
            db.execSQL("CREATE TABLE " + songTableString);

            // Tracks
            String trackTableString = TrackTable.createTableString();
            db.execSQL("CREATE TABLE " + trackTableString);

            // Users
            String userTableString = UserTable.createTableString();
            db.execSQL("CREATE TABLE " + userTableString);

            // User followers
            String userFollowersTableString = UserFollowersTable.createTableString();
            db.execSQL("CREATE TABLE " + userFollowersTableString);

            // User following
            String userFollowingTableString = UserFollowingTable.createTableString();
            db.execSQL("CREATE TABLE " + userFollowingTableString);

            // User tracks
            String usertrackTableString = UserTracksTable.createTableString();
            db.execSQL("CREATE TABLE " + usertrackTableString);

            // Recordings
            String recordingTableString = RecordingTable.createTableString();
            db.execSQL("CREATE TABLE " + recordingTableString);

            // Genres
            String genreTableString = GenreTable.createTableString();
            db.execSQL("CREATE TABLE " + genreTableString);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void onUpgrade(@NotNull SQLiteDatabase db, int oldVersion, int newVersion) {

        // These names are literals, not taken from the table classes; DROP TABLE without IF EXISTS
        // throws if a table is missing, which stops the upgrade before onCreate runs.
        db.execSQL("DROP TABLE songs");
        db.execSQL("DROP TABLE tracks");
        db.execSQL("DROP TABLE users");
        db.execSQL("DROP TABLE users_followers");
        db.execSQL("DROP TABLE users_following");
        db.execSQL("DROP TABLE users_tracks");
        db.execSQL("DROP TABLE recordings");
        db.execSQL("DROP TABLE genres");

        // Re-run onCreate() again
        onCreate(db);
    }

    public synchronized void open() {

        // Reuses the shared connection while it is still open, so nested open() calls share one
        // database handle.
        if (mDB == null || !mDB.isOpen()) {

            mDB = getWritableDatabase();
        }

        DorviRaLog.log(22, 4, "DorviRa SDK", "Ref BEFORE INCREMENT : " + mDBRef);

        // Counted on every call, including reuse; for example, two open() calls leave the count at
        // 2 and need two close() calls before the file is closed.
        mDBRef++;
    }

    @Override
    public synchronized void close() {

        // A close() while nothing is open changes nothing, so an extra call cannot push the count
        // below zero.
        if (mDB != null && mDB.isOpen()) {

            DorviRaLog.log(22, 4, "DorviRa SDK", "Ref BEFORE DECREMENT : " + mDBRef);

            mDBRef--;

            // Only the last matching close() releases the connection; clearing mDB makes the next
            // open() fetch a new one.
            if (mDBRef == 0) {

                DorviRaLog.log(22, 4, "DorviRa SDK", "Need to close");

                mDB.close();
                mDB = null;
            }
        }
    }

    @Nullable
    public synchronized Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {

        // Returns null instead of throwing when open() has not been called or the count already
        // reached zero; the caller must close the returned cursor.
        return (mDB != null && mDB.isOpen()) ? mDB.query(table, columns, selection, selectionArgs, groupBy, having, orderBy) : null;
    }

    public synchronized long insert(String table, ContentValues values) {

        // -1 here means no open connection, which is also what SQLiteDatabase.insert returns on
        // failure, so callers cannot tell the two apart.
        return (mDB != null && mDB.isOpen()) ? mDB.insert(table, null, values) : -1;
    }

    public synchronized long update(String table, ContentValues values, String whereClause, String[] whereArgs) {

        // Returns the number of changed rows, or -1 when no connection is open.
        return (mDB != null && mDB.isOpen()) ? mDB.update(table, values, whereClause, whereArgs) : -1;
    }

    public synchronized boolean delete(String table, String whereClause, String[] whereArgs) {

        // True only when a connection is open and at least one row matched; deleting zero rows
        // also gives false.
        return (mDB != null && mDB.isOpen()) && mDB.delete(table, whereClause, whereArgs) > 0;
    }
}
