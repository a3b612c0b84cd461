/*
 * Maps a User to the SQLite "users" table. It supplies the CREATE TABLE body, writes rows through
 * the inherited insert and update with ContentValues, and reads a row by server user id back into
 * a User. The instance methods work on the User held by the parent table class, while the static
 * get and cursorToUser do lookups, which getDetails uses to find an existing row. Each operation
 * opens the database and closes it in a finally block.
 */
package com.dorvira.android.model.data.user;

import android.content.ContentValues;
import android.database.Cursor;

import com.dorvira.android.model.DorviRaLog;
import com.dorvira.android.model.data.database.DorviRaUniqueDBData;
import com.dorvira.android.model.data.database.DorviRaUniqueTable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class inherits {@link DorviRaUniqueTable}. This class is in charge of actually making database calls 
 * in a {@link User} table to store and retrieve the data in the database. It also performs initial 
 * table creation a.k.a the `CREATE TABLE`.
 */
public class UserTable extends DorviRaUniqueTable {
	
	/**
	 * Also returned by tableName() for the inherited helpers; createTableString spells out "users"
	 * separately.
	 */
	public static final String TABLE_NAME = "users";

	private static final String COL_USER_ID = "user_id";
	private static final String COL_USER_NAME = "user_name";
	private static final String COL_ABOUT = "about";
	private static final String COL_AVATAR_URL = "avatar_url";
	private static final String COL_SECURE_AVATAR_URL = "secure_avatar_url";
	private static final String COL_COUNTRY_ID = "country_id";
	private static final String COL_COUNTRY_NAME = "country_name";
	private static final String COL_FOLLOWING_COUNT = "following_count";
	private static final String COL_FOLLOWERS_COUNT = "followers_count";
	private static final String COL_RECORDINGS_COUNT = "recordings_count";
	private static final String COL_VIEWS_COUNT = "views_count";
	private static final String COL_AVERAGE_RATING = "average_rating";
	private static final String COL_EMAIL = "email";
	static final String COL_CURRENCY = "currency";

	/**
	 * Positions in the projection array passed in get(), where index 0 is "ID". They must stay in
	 * step with that array; for example, COL_EMAIL is the fourteenth name there, so its index is
	 * 13.
	 */
	private static final int NUM_COL_USER_ID = 1;
	private static final int NUM_COL_USER_NAME = 2;
	private static final int NUM_COL_ABOUT = 3;
	private static final int NUM_COL_AVATAR_URL = 4;
	private static final int NUM_COL_SECURE_AVATAR_URL = 5;
	private static final int NUM_COL_COUNTRY_ID = 6;
	private static final int NUM_COL_COUNTRY_NAME = 7;
	private static final int NUM_COL_FOLLOWING_COUNT = 8;
	private static final int NUM_COL_FOLLOWERS_COUNT = 9;
	private static final int NUM_COL_RECORDINGS_COUNT = 10;
	private static final int NUM_COL_VIEWS_COUNT = 11;
	private static final int NUM_COL_AVERAGE_RATING = 12;
	private static final int NUM_COL_EMAIL = 13;
	static final int NUM_COL_CURRENCY = 14;

	public UserTable( DorviRaUniqueDBData data ) {
		super( data );
	}

	@Override
	protected User data() {
		// The cast requires that this table was constructed with a User.
		return (User) mData;
	}

	@Override
	protected String tableName() {
		return TABLE_NAME;
	}

	@Override
	public boolean getDetails() {
		// Matches on the server id, not the row id. On a hit, the found row's database id is
		// copied onto this table. A failed lookup also returns false, because get returns null on
		// error.
		User foundUser = UserTable.get(this.data().id());
		if (foundUser != null) {
			this.setDBId(foundUser.dBId());
			return true;
		}
		return false;
	}

	@Override
	public boolean insert() {
		try {
			database().open();
			// An existing row with the same user_id makes insert return false without writing, so
			// insert never adds a second row for one user.
			if (getDetails()) {
				return false;
			}

			ContentValues values = new ContentValues();
			values.put( COL_USER_ID, data().id() );
			values.put( COL_USER_NAME, data().name() );
			values.put( COL_ABOUT, data().aboutMe() );
			values.put( COL_AVATAR_URL, data().avatarUrl() );
			values.put( COL_SECURE_AVATAR_URL, data().secureAvatarUrl() );
			values.put( COL_COUNTRY_ID, data().countryId() );
			values.put( COL_COUNTRY_NAME, data().countryName() );
			values.put( COL_FOLLOWING_COUNT, data().followingCount() );
			values.put( COL_FOLLOWERS_COUNT, data().followersCount() );
			values.put( COL_RECORDINGS_COUNT, data().recordingsCount() );
			values.put( COL_VIEWS_COUNT, Long.valueOf(data().viewsCount()) );
			values.put( COL_AVERAGE_RATING, data().averageRating() );
			values.put( COL_EMAIL, data().email() );
			// Any exception, including one from the inherited insert, gives false; the finally
			// block still closes the database.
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
			// Writes the same columns as insert, with no existence check. It returns false only
			// when an exception is thrown.
			ContentValues values = new ContentValues();
			values.put( COL_USER_ID, data().id() );
			values.put( COL_USER_NAME, data().name() );
			values.put( COL_ABOUT, data().aboutMe() );
			values.put( COL_AVATAR_URL, data().avatarUrl() );
			values.put( COL_SECURE_AVATAR_URL, data().secureAvatarUrl() );
			values.put( COL_COUNTRY_ID, data().countryId() );
			values.put( COL_COUNTRY_NAME, data().countryName() );
			values.put( COL_FOLLOWING_COUNT, data().followingCount() );
			values.put( COL_FOLLOWERS_COUNT, data().followersCount() );
			values.put( COL_RECORDINGS_COUNT, data().recordingsCount() );
			values.put( COL_VIEWS_COUNT, Long.valueOf(data().viewsCount()) );
			values.put( COL_AVERAGE_RATING, data().averageRating() );
			values.put( COL_EMAIL, data().email() );
			update(values);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			database().close();
		}
		return true;
	}

	public static String createTableString(){
		// Returns the text that follows "CREATE TABLE", starting with the table name. The column
		// order matches the projection in get() and the NUM_COL_ indices. SQLite gives the
		// declared type LONG numeric affinity.
		return "users (" +
				"ID INTEGER PRIMARY KEY AUTOINCREMENT, " + 
				COL_USER_ID + " LONG, " +
				COL_USER_NAME + " TEXT NOT NULL, " +
				COL_ABOUT + " TEXT, " + 
				COL_AVATAR_URL + " TEXT, " +
				COL_SECURE_AVATAR_URL + " TEXT,  " +
				COL_COUNTRY_ID + " LONG, " + 
				COL_COUNTRY_NAME + " TEXT, " +
				COL_FOLLOWING_COUNT + " INTEGER, " + 
				COL_FOLLOWERS_COUNT + " INTEGER, " +
				COL_RECORDINGS_COUNT + " INTEGER, " +
				COL_VIEWS_COUNT + " INTEGER, " +
				COL_AVERAGE_RATING + " TEXT, " +
				COL_EMAIL + " TEXT );";
	}

	public static @Nullable User get(long userId){
		try {
			database().open();
			// The id is concatenated after LIKE; for example, userId 42 gives "user_id LIKE 42".
			// With no wildcards this matches only that id, and only the first matching row is
			// read.
			Cursor c = database().query(TABLE_NAME, new String[] {"ID", COL_USER_ID, COL_USER_NAME, 
					COL_ABOUT, COL_AVATAR_URL, COL_SECURE_AVATAR_URL, COL_COUNTRY_ID, COL_COUNTRY_NAME, 
					COL_FOLLOWING_COUNT, COL_FOLLOWERS_COUNT, COL_RECORDINGS_COUNT, 
					COL_VIEWS_COUNT, COL_AVERAGE_RATING, COL_EMAIL
			}, COL_USER_ID + " LIKE " + userId, 
			null, null, null, null);
			User user = cursorToUser(c);
			if (user != null) {
				// On a hit, the user's followers, following and tracks are loaded while the
				// database is still open.
				user.getFollowers();
				user.getFollowing();
				user.getTracks();
			}
			return user; 
		} catch (Exception e) {
			e.printStackTrace();
			// Any error returns null, which getDetails treats as no row.
			return null;
		} finally {
			database().close();
		}
	}


	private static @Nullable User cursorToUser(@NotNull Cursor c) {
		//if there is no response, we return null
		if (c.getCount() == 0)
		{
			// The cursor is closed on both paths, so callers never close it.
			c.close();
			return null;
		}

		//Here we take the information from the cursor to create a new User
		c.moveToFirst();
		User user = new User(c.getLong(NUM_COL_USER_ID), c.getInt(NUM_COL_ID));
		user.info().mName = c.getString(NUM_COL_USER_NAME);
		user.info().mAboutMe = c.getString(NUM_COL_ABOUT);
		user.info().mAvatarUrl = c.getString(NUM_COL_AVATAR_URL);
		user.info().mSecureAvatarUrl = c.getString(NUM_COL_SECURE_AVATAR_URL);
		user.info().mCountryId = c.getLong(NUM_COL_COUNTRY_ID);
		user.info().mCountryName = c.getString(NUM_COL_COUNTRY_NAME);
		user.info().mFollowingCount = c.getInt(NUM_COL_FOLLOWING_COUNT);
		user.info().mFollowersCount = c.getInt(NUM_COL_FOLLOWERS_COUNT);
		user.info().mRecordingsCount = c.getInt(NUM_COL_RECORDINGS_COUNT);			
		// Read back with getInt, although insert and update write it as a Long.
		user.info().mViewsCount = c.getInt(NUM_COL_VIEWS_COUNT);
		user.info().mAverageRating = c.getString(NUM_COL_AVERAGE_RATING);			
		user.info().mEmail = c.getString(NUM_COL_EMAIL);			
		DorviRaLog.log(22, 4, "DorviRa SDK", "Found user : " + user.id() + " : " + user.name());

		c.close();
		return user;
	}

}
