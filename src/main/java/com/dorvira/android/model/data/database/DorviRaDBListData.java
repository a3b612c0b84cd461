package com.dorvira.android.model.data.database;

/**
 * Parent class for all DorviRa data objects with an associated database table (only).
 */
public abstract class DorviRaDBListData extends DorviRaDBData {

  protected DorviRaDBListData(DorviRaDBListDataBean details) { super(details); }
  protected DorviRaDBListData(long dorviraId)                { super(dorviraId); }

  /**
   * Assumes mDetails is a DorviRaDBListDataBean; any other bean throws ClassCastException.
   */
  public int size() { return ((DorviRaDBListDataBean) mDetails).list().size(); }
  public abstract <T extends DorviRaDBData> T get(int index);

  public abstract void clear();


  //region Database table management

  @Override public void addToDatabase()    {}

  @Override public void updateInDatabase() {}

  /**
   * Redeclared abstract so every list subclass must supply its own invalidation.
   */
  @Override public abstract void invalidate();

  //endregion

}
