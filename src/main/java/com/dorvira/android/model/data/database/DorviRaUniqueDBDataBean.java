/*
 * Bean carrying a dorvira id plus the database row ID mDbId. mDbId has package access and is
 * written directly by DorviRaUniqueDBData and DorviRaUniqueTable; the copy constructor carries it
 * over.
 */
package com.dorvira.android.model.data.database;

import com.dorvira.android.model.data.DorviRaDataBean;

public abstract class DorviRaUniqueDBDataBean extends DorviRaDataBean {

  int mDbId;

  protected DorviRaUniqueDBDataBean(long dorviraId)                                    { super(dorviraId); }
  protected DorviRaUniqueDBDataBean(long dorviraId, int dbId)                          {
    super(dorviraId);
    mDbId = dbId;
  }
  protected DorviRaUniqueDBDataBean(DorviRaUniqueDBDataBean details)  { super(details); mDbId = details.mDbId; }


  //region Getters

  public int dBId() { return mDbId; }

  //endregion

}
