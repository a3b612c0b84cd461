/*
 * Genre bean adding a name and a details-loaded flag, both written directly by Genre in this
 * package.
 */
package com.dorvira.android.model.data.genre;

import com.dorvira.android.model.data.database.DorviRaUniqueDBDataBean;

public class GenreBean extends DorviRaUniqueDBDataBean {

  String mName;
  boolean mHasDetails;

  public GenreBean(long genreID) { super(genreID); }

  public String name() { return mName; }

  public boolean hasDetails() { return mHasDetails; }

}
