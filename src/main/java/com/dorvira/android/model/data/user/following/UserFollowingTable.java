/*
 * Stores a UserFollowing object in the users_following table as one row per pair of user id and
 * followed-user id. insert writes a row for each entry. update deletes the user's rows and calls
 * insert to write them again. The static get reads the rows back and resolves each id through
 * UserTable into a full User. Each entry point opens the shared database and closes it in finally.
 */
package com.dorvira.android.model.data.user.following;

import android.content.ContentValues;
import android.database.Cursor;

import com.dorvira.android.model.DorviRaLog;
import com.dorvira.android.model.data.database.DorviRaDBData;
import com.dorvira.android.model.data.database.DorviRaTable;
import com.dorvira.android.model.data.user.User;
import com.dorvira.android.model.data.user.UserTable;

public class UserFollowingTable extends DorviRaTable {
    public static final String TABLE_NAME = "users_following";

    /**
     * These indexes must match the projection order in get, since rows are read by position.
     */
    private static final String COL_USER_ID = "user_id";
    private static final int NUM_COL_USER_ID = 0;

    private static final String COL_USER_FOLLOWING_ID = "following_user_id";
    private static final int NUM_COL_USER_FOLLOWING_ID = 1;

    public UserFollowingTable(DorviRaDBData data) {
        super(data);
    }

    @Override
    protected String tableName() {
        return TABLE_NAME;
    }

    @Override
    protected UserFollowing data() {
        return (UserFollowing) mData;
    }

    @Override
    public boolean getDetails() {
        // Nothing is loaded here, so the result is always false.
        return false;
    }

    @Override
    public boolean insert() {
        try {
            database().open();
            for (User following : data().info().list()) {
                // A failing row is printed and skipped so later rows are still written; only an
                // outer failure returns false.
                try {
                    ContentValues followingvalues = new ContentValues();
                    followingvalues.put(COL_USER_ID, data().id());
                    followingvalues.put(COL_USER_FOLLOWING_ID, following.id());
                    insert(followingvalues);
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
        // An empty list skips the rewrite entirely and leaves the stored rows untouched.
        if (data().size() > 0) {
            try {
                database().open();
                // Without a uniqueness constraint on the table, deleting the user's rows first is
                // what stops the pairs from doubling.
                delete(COL_USER_ID + "=?", new String[] { Long.toString(data().id()) });
                insert();
            } catch (Exception e) {
                // An exception here is printed and the method still returns true, so a caller
                // cannot tell this case from success.
                e.printStackTrace();
            } finally {
                database().close();
            }
        }
        return true;
    }

    public static String createTableString() {
        // The result starts at the table name, giving "users_following (user_id INTEGER,
        // following_user_id INTEGER );" for the caller to prefix.
        return TABLE_NAME +" (" + COL_USER_ID + " INTEGER, " + COL_USER_FOLLOWING_ID + " INTEGER );";
    }

    public static UserFollowing get(long user_id) {
        UserFollowing usersfollowing = null;
        Cursor cursor;
        try {
            database().open();

            // A LIKE filter with no wildcards on the concatenated id matches rows whose user_id
            // reads as that number.
            cursor = database().query(UserFollowingTable.TABLE_NAME, new String[]{COL_USER_ID, COL_USER_FOLLOWING_ID}, COL_USER_ID + " LIKE " + user_id, null, null, null, null);

            usersfollowing = cursorToUserFollowing(cursor);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database().close();
        }
        // Null covers both an empty result and any caught exception, including a followed user
        // missing from UserTable.
        return usersfollowing;
    }

    private static UserFollowing cursorToUserFollowing(Cursor cursor) {
        UserFollowing userfollowing;
        // No rows gives null instead of an empty object.
        if (cursor.getCount() == 0)
            return null;

        cursor.moveToFirst();
        // The owner id comes from the first row; the filter makes it equal on every row.
        userfollowing = new UserFollowing(cursor.getLong(NUM_COL_USER_ID));

        for (int i = 0; i < cursor.getCount(); i++) {
            User following = UserTable.get(cursor.getLong(NUM_COL_USER_FOLLOWING_ID));

            if (following == null) {
                // THIS SHOULD NOT HAPPEN BUT IS A PRECAUTION
                DorviRaLog.log(8, 1, "DorviRa SDK", "ERROR THIS SHOULD NOT HAPPEN");
                // One missing user aborts the whole read, and get turns this into a null result.
                throw new RuntimeException("Following not in database");
            }

            // add collapses duplicate rows for the same id into one entry.
            userfollowing.add(following);
            cursor.moveToNext();
        }
        cursor.close();
        return userfollowing;
    }
}
