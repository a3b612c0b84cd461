/*
 * Base bean holding a list of data items. Both constructors get the list from the subclass's
 * createList(); the copy constructor also calls it instead of taking the list from details.
 */
package com.dorvira.android.model.data.database;

import com.dorvira.android.model.data.DataList;
import com.dorvira.android.model.data.DorviRaDataBean;

public abstract class DorviRaDBListDataBean extends DorviRaDataBean {

  protected final DataList mList;

  protected DorviRaDBListDataBean(long dorviraId)  {
    super(dorviraId);
    mList = createList();
  }

  protected DorviRaDBListDataBean(DorviRaDBListDataBean details) {
    super(details);
    mList = createList();
  }

  protected abstract DataList createList();

  protected abstract <T extends DataList> T list();
}
