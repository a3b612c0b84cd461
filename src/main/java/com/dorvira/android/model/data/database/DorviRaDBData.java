/*
 * Base for data objects backed by a database table. Each constructor marks the object unvalidated
 * and gets its table from the subclass. updateInDatabase() passes the update to whatever table
 * databaseTable() returns.
 */
package com.dorvira.android.model.data.database;

import com.dorvira.android.model.data.DorviRaData;
import com.dorvira.android.model.data.DorviRaDataBean;

public abstract class DorviRaDBData extends DorviRaData {

  protected       boolean                 mIsValidated;
  protected final DorviRaTable           mDBTable;

  DorviRaDBData(long dorviraId) {
    super(dorviraId);
    mIsValidated = false;
    // createDatabaseTable() runs inside this constructor, before any subclass field initializers,
    // so an override may rely only on this and on state set up by super().
    mDBTable = createDatabaseTable();
  }

  DorviRaDBData(DorviRaDataBean details) {
    super(details);
    mIsValidated = false;
    mDBTable = createDatabaseTable();
  }

  DorviRaDBData(DorviRaDBData original) {
    super(original);
    mIsValidated = false;
    mDBTable = createDatabaseTable();
  }

  protected abstract DorviRaTable createDatabaseTable();

  protected abstract DorviRaTable databaseTable();

  /**
   * Requires info() to be a DorviRaUniqueDBDataBean; any other bean throws ClassCastException.
   */
  public int dBId() { return ((DorviRaUniqueDBDataBean) info()).dBId(); }

  //region Database table management

  public void addToDatabase() {}

  public void updateInDatabase() { databaseTable().update(); }

  public void invalidate() { mIsValidated = false; }


  //endregion

}
