/*
 * Base for database-backed data identified by a row ID. The (dorviraId, dbId) constructor writes
 * that row ID straight into the bean, so info() must return a DorviRaUniqueDBDataBean.
 */
package com.dorvira.android.model.data.database;

import com.dorvira.android.model.data.DorviRaDataBean;

public abstract class DorviRaUniqueDBData extends DorviRaDBData {

  protected DorviRaUniqueDBData(long dorviraId)                      { super(dorviraId); }
  protected DorviRaUniqueDBData(DorviRaDataBean details)             { super(details); }
  DorviRaUniqueDBData(DorviRaDBData original)  { super(original); }
  protected DorviRaUniqueDBData(long dorviraId, int dbId)            {
    super(dorviraId);
    ((DorviRaUniqueDBDataBean) info()).mDbId = dbId;
  }

}
