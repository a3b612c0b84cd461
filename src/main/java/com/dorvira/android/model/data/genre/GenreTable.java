/*
 * Maps Genre objects to rows of the genres table, which holds an autoincrement ID, the dorvira
 * genre id and the name. Instance methods act on the bound genre: getDetails finds its row by
 * dorvira id and copies the row ID, insert skips genres already stored, and update writes through
 * the bean's row ID. The static helpers open the shared helper, query it, turn cursor rows into
 * Genres through openCursorToGenre, and close the helper in finally.
 */
package com.dorvira.android.model.data.genre;

import android.content.ContentValues;
import android.database.Cursor;

import com.dorvira.android.model.DorviRaLog;
import com.dorvira.android.model.data.database.DorviRaUniqueDBData;
import com.dorvira.android.model.data.database.DorviRaUniqueTable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GenreTable extends DorviRaUniqueTable {

  public static final String  TABLE_NAME          = "genres";

  private static final String COL_GENRE_ID        = "genre_id";
  private static final String COL_GENRE_NAME      = "genre_name";


  /**
   * These cursor indexes follow the projection order COL_ID, COL_GENRE_ID, COL_GENRE_NAME used by
   * both queries, with NUM_COL_ID at 0.
   */
  private static final int    NUM_COL_GENRE_ID    = 1;
  private static final int    NUM_COL_GENRE_NAME  = 2;


  public GenreTable(DorviRaUniqueDBData data) { super(data); }

  //region Database Operations

  @Override protected String tableName() { return TABLE_NAME;}

  @Override
  protected Genre data() { return (Genre) mData; }

  /**
   * Looks the genre up by dorvira id and, if a row exists, copies its row ID into this genre's
   * bean.
   */
  @Override
  public boolean getDetails() {
    boolean   idExists = false;
    Genre     genre   = get(data().id());
    if ( genre != null ) {
      setDBId(genre.dBId());
      idExists = true;
    }
    return idExists;
  }

  @Override
  public boolean insert() {
    // Returns false without writing when a row with this dorvira id already exists, and also when
    // any step throws. The early return still closes the database through finally. insert(values)
    // resolves to DorviRaUniqueTable, which reads the row back to pick up its new ID.
    boolean   insertedOK;
    try {
      ContentValues   values  = new ContentValues();
      database().open();
      if (getDetails())  return false;
      values.put(COL_GENRE_ID,    data().id());
      values.put(COL_GENRE_NAME,  data().name());
      insert(values);
      insertedOK = true;
    } catch (Exception e) {
      e.printStackTrace();
      insertedOK = false;
    } finally {
      database().close();
    }
    return  insertedOK;
  }

  @Override
  public boolean update() {
    // Any exception is caught, printed and reported as false, and the database is closed in every
    // case.
    boolean  updatedOk;
    try {
      ContentValues   values  = new ContentValues();
      values.put(COL_GENRE_ID,    data().id());
      values.put(COL_GENRE_NAME,  data().name());
      database().open();
      update(values);
      updatedOk = true;
    } catch (Exception e) {
      e.printStackTrace();
      updatedOk = false;
    } finally {
      database().close();
    }
    return updatedOk;
  }

  //endregion

  @NotNull
  public static String createTableString() {
    // Returns only the part after the CREATE TABLE keywords, for example: genres (ID INTEGER
    // PRIMARY KEY AUTOINCREMENT, genre_id LONG, genre_name TEXT NOT NULL );
    return TABLE_NAME + " ("
                      + COL_ID     + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                      + COL_GENRE_ID   + " LONG, "
                      + COL_GENRE_NAME + " TEXT NOT NULL );";
  }

  @Nullable
  private static Genre get(long genreId)  {
    Genre   genre;
    try {
      database().open();
      // The id is written into the clause text. For genreId 42 the clause reads genre_id LIKE 42,
      // which has no wildcard and so matches rows whose genre_id reads as 42.
      String selection =  COL_GENRE_ID + " LIKE " + genreId;
      Cursor  cursor   =  database().query(TABLE_NAME,
                                           new String[] {COL_ID, COL_GENRE_ID, COL_GENRE_NAME},
                                           selection,
                                           null,
                                           null,
                                           null,
                                           null);
      genre = cursorToGenre(cursor);
    } catch (Exception e) {
      e.printStackTrace();
      genre = null;
    } finally {
      database().close();
    }
    return genre;
  }

  @Nullable
  public static GenreList getAll()  {
    GenreList genres;
    try {
      database().open();
      Cursor cursor = database().query(TABLE_NAME,
                                       new String[]{COL_ID, COL_GENRE_ID, COL_GENRE_NAME},
                                       null,
                                       null,
                                       null,
                                       null,
                                       null);
      genres = cursorToGenreList(cursor);
    } catch (Exception e) {
      e.printStackTrace();
      genres = null;
    } finally {
      database().close();
    }
    return genres;
  }

  //region Cursor utils

  @Nullable
  private static Genre cursorToGenre(Cursor cursor)  {
    Genre   genre;
    // No matching row gives null. With several matches, only the first row is turned into a Genre.
    if (cursor.getCount() == 0)             { genre = null; }
    else {
      cursor.moveToFirst();
      genre = openCursorToGenre(cursor);
      cursor.close();
    }
    return genre;
  }

  @Nullable
  private static GenreList cursorToGenreList(Cursor cursor) {
    GenreList genreList;
    // An empty table yields null rather than an empty GenreList, so getAll() returns null both for
    // no rows and for a failed query.
    if (cursor.getCount() == 0)           { genreList = null;         }
    else {
      genreList = new GenreList();
      cursor.moveToFirst();
      for (int i = 0; i < cursor.getCount(); i++)  {
        genreList.add(openCursorToGenre(cursor));
        cursor.moveToNext();
      }
      cursor.close();
    }
    return genreList;
  }

  @NotNull
  private static Genre openCursorToGenre(@NotNull Cursor cursor)  {
      // Uses the (dorviraId, dbId) constructor so the genre carries its stored row ID. Its song
      // and recording lists stay null until fetchDetails() fills them.
      Genre   genre = new Genre(cursor.getLong(NUM_COL_GENRE_ID), cursor.getInt(NUM_COL_ID));
      genre.info().mName = cursor.getString(NUM_COL_GENRE_NAME);
      DorviRaLog.log(8, 4, "DorviRa SDK", "Found genre : " + genre.id() + " : " + genre.name());
    return genre;
  }

  //endregion

}
