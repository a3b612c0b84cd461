/*
 * Base for per-object table access. Every table shares one static DatabaseHelper, built from the
 * engine's context when the class is first loaded, and each table instance is bound to the data
 * object that created it. Subclasses supply the table name and the insert, update and lookup
 * logic. The protected helpers pass ContentValues and where clauses to the shared helper under
 * tableName().
 */
package com.dorvira.android.model.data.database;

import android.content.ContentValues;

import com.dorvira.android.DorviRaEngine;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class DorviRaTable {

  @Nullable private static final DatabaseHelper mDBHelper; // FOR ALL TABLES
  @NotNull  protected DorviRaDBData    mData;

  static {
    // DorviRaEngine.engine() must already have a context the first time any table class is used.
    mDBHelper = new DatabaseHelper(DorviRaEngine.engine().context());
  }

  protected DorviRaTable(DorviRaDBData data) { mData = data; }

  //region Database Operations

  /**
   *
   * @return - a <code>DatabaseHelper</code> instance
   */
  protected static DatabaseHelper database() { return mDBHelper; }

  protected abstract <T extends DorviRaDBData> boolean getDetails();
  protected abstract <T extends DorviRaDBData> T data();
  protected abstract String tableName();


  public abstract boolean insert();
  public abstract boolean update();

  protected void insert(@NotNull ContentValues data)                { mDBHelper.insert(tableName(),data);       }
  /**
   * Where-args are passed as null, so the where string must carry its values inline.
   */
  public    void update(@NotNull ContentValues data, String where)  {
                 mDBHelper.update(tableName(), data, where, null);
               }
  protected void delete(String where, String[] whereArgs)           {
                 mDBHelper.delete(tableName(), where, whereArgs);
               }



  //endregion

}
