package com.dorvira.android.model.data.database;

import android.content.ContentValues;

import org.jetbrains.annotations.NotNull;

public abstract class DorviRaUniqueTable extends DorviRaTable {

  protected static final String               COL_ID       = "ID";
  /**
   * Index of COL_ID in cursors, so every query must list COL_ID first in its projection.
   */
  protected static final int                  NUM_COL_ID   = 0;


  protected DorviRaUniqueTable(DorviRaUniqueDBData data) { super(data); }

  //region Database Operations

  @Override
  public void insert(@NotNull ContentValues values)   {
    database().insert(tableName(), values);
    // Reads the row back by dorvira id so the bean picks up the stored ID column value.
    getDetails();
  }

  protected void update(@NotNull ContentValues values) {
    ((DorviRaUniqueDBDataBean)mData.info()).mDbId =
      (int) database().update(tableName(), values, COL_ID + " = " + mData.dBId(), null);
  }

  //endregion

  protected void setDBId(int dbId)  { ((DorviRaUniqueDBDataBean)mData.info()).mDbId = dbId; }

}
