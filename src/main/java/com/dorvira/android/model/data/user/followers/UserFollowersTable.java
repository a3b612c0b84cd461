/*
 * Stores a UserFollowers object in the users_followers table as one row per pair of user id and
 * follower id. insert writes a row for each list entry. update deletes the user's rows and then
 * calls insert to write the whole list again. The static get reads the rows back and resolves each
 * follower id through UserTable into a full User. Each entry point opens the shared database and
 * closes it in finally.
 */
package com.dorvira.android.model.data.user.followers;

import android.content.ContentValues;
import android.database.Cursor;

import com.dorvira.android.model.DorviRaLog;
import com.dorvira.android.model.data.database.DorviRaDBData;
import com.dorvira.android.model.data.database.DorviRaTable;
import com.dorvira.android.model.data.user.User;
import com.dorvira.android.model.data.user.UserTable;

import org.jetbrains.annotations.NotNull;

public class UserFollowersTable extends DorviRaTable {
    public static final String TABLE_NAME = "users_followers";

    /**
     * The NUM_COL_* indexes must match the column order in get's projection, because
     * cursorToUserFollowers reads columns by position.
     */
    private static final String COL_USER_ID = "user_id";
    private static final int NUM_COL_USER_ID = 0;

    private static final String COL_USER_FOLLOWER_ID = "follower_user_id";
    private static final int NUM_COL_USER_FOLLOWER_ID = 1;

    public UserFollowersTable(DorviRaDBData data) {
        super(data);
    }

    @Override
    protected String tableName() {
        return TABLE_NAME;
    }

    @Override
    protected UserFollowers data() {
        return (UserFollowers) mData;
    }

    @Override
    public boolean getDetails() {
        // No detail loading is done for this table, so it always reports false.
        return false;
    }

    @Override
    public boolean insert() {
        try {
            database().open();
            for (User follower : data().info().list()) {
                // A failure on one row is printed and skipped so the remaining followers are still
                // written; only a failure outside the loop, such as opening the database, returns
                // false.
                try {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(COL_USER_ID, data().id());
                    contentValues.put(COL_USER_FOLLOWER_ID, follower.id());
                    insert(contentValues);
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
        // With an empty list nothing is deleted, so the user's stored rows stay as they were and
        // true is returned.
        if (data().size() > 0) {
            try {
                database().open();
                // The table has no uniqueness constraint, so deleting every row of this user first
                // is what keeps rewriting the list from doubling the pairs.
                delete(COL_USER_ID + "=?", new String[] { Long.toString(data().id()) });
                // insert makes its own open and close calls inside this block.
                insert();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                database().close();
            }
        }
        return true;
    }

    public static String createTableString() {
        // The string begins at the table name, so the caller supplies the leading statement
        // keywords; the result is "users_followers (user_id INTEGER, follower_user_id INTEGER );".
        return TABLE_NAME +" (" + COL_USER_ID + " INTEGER, " + COL_USER_FOLLOWER_ID + " INTEGER );";
    }

    public static UserFollowers get(long user_id) {
        UserFollowers usersfollowers = null;

        try {
            database().open();

            // The id is concatenated into a LIKE filter with no wildcards, so for 42 it matches
            // rows whose user_id reads as 42.
            Cursor cursor = database().query(UserFollowersTable.TABLE_NAME,
                new String[]{COL_USER_ID, COL_USER_FOLLOWER_ID},
                COL_USER_ID + " LIKE " + user_id, null, null, null, null);

            usersfollowers = cursorToUserFollowers(cursor);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database().close();
        }
        // Null comes back both when no rows exist and when any exception is caught, including the
        // one for a missing follower.
        return usersfollowers;
    }

    private static UserFollowers cursorToUserFollowers(@NotNull Cursor cursor) {
        UserFollowers userfollowers;

        // No rows yields null rather than an empty UserFollowers, so callers must check for null.
        if (cursor.getCount() == 0)
            return null;

        cursor.moveToFirst();
        // The owner id comes from the first row; the query filter gives every row the same value.
        userfollowers = new UserFollowers(cursor.getLong(NUM_COL_USER_ID));

        // The loop counts rows rather than testing moveToNext, advancing once after each row is
        // handled.
        for (int i = 0; i < cursor.getCount(); i++) {
            User follower = UserTable.get(cursor.getLong(NUM_COL_USER_FOLLOWER_ID));
            if (follower == null) {
                // THIS SHOULD NOT HAPPEN BUT IS A PRECAUTION
                DorviRaLog.log(8, 1, "DorviRa SDK", "ERROR THIS SHOULD NOT HAPPEN");
                // One unknown follower id aborts the whole read; get catches this and returns
                // null.
                throw new RuntimeException("Follower not in database");
            }
            // add drops an earlier entry with the same id, so duplicate rows collapse into one
            // follower.
            userfollowers.add(follower);
            cursor.moveToNext();
        }
        cursor.close();
        return userfollowers;
    }
}
