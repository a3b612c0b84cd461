/*
 * A list of artists that satisfies DataList through ArrayList.size and can sort itself in place by
 * name.
 */
package com.dorvira.android.model.data.artist;

import com.dorvira.android.model.data.DataList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.jetbrains.annotations.NotNull;

public class ArtistList extends ArrayList<Artist> implements DataList {

    public void sortByName() {
        Collections.sort(this, new Comparator<Artist>() {
            @Override
            public int compare(@NotNull final Artist object1, @NotNull final Artist object2) {
                // Case is ignored, so "abba" sorts before "Beatles"; each artist's name must be
                // non-null, since compareToIgnoreCase is called on it and given it.
                return object1.name().compareToIgnoreCase(object2.name());
            }
        });
    }
}
