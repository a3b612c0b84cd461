/*
 * List of genres that can sort by name while holding its first element, the "All" entry that
 * GenreManager puts first, in place.
 */
package com.dorvira.android.model.data.genre;

import com.dorvira.android.model.data.DataList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.jetbrains.annotations.NotNull;

public class GenreList extends ArrayList<Genre> implements DataList {

  public void sortByNameKeepAllGenresAtTop() {
    // An empty list makes remove(0) throw IndexOutOfBoundsException. For example, [All, Rock,
    // Jazz] becomes [All, Jazz, Rock].
    Genre all = this.remove(0);
    Collections.sort(this, new Comparator<Genre>() {
      @Override
      public int compare(@NotNull Genre genre1, @NotNull Genre genre2) {
        return genre1.info().name().compareTo(genre2.info().name());
      }
    });
    this.add(0,all);
  }


}
