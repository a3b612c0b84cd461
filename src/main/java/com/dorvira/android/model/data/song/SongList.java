package com.dorvira.android.model.data.song;

import com.dorvira.android.model.data.DataList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.jetbrains.annotations.NotNull;

/**
 * List containing a group of songs.
 */
public class SongList
        extends ArrayList<Song>
        implements DataList {

    /**
     * Sort the songs by the song title in alphabetical order.
     */
    public void sortByTrackName() {
        // Collections.sort is stable, so equal titles keep their current order. String.compareTo
        // is case-sensitive, so every uppercase initial sorts before any lowercase one.
        Collections.sort(
                this,
                new Comparator<Song>() {
                    @Override
                    public int compare(@NotNull Song data1,
                                       @NotNull Song data2) {
                        return data1.info().songTitle().compareTo(data2.info().songTitle());
                    }
                });
    }

    /**
     * Sort the songs by the artist's name in alphabetical order.
     */
    public void sortByArtistName() {
        // Uses the same ordering rules as sortByTrackName, keyed on the artist name.
        Collections.sort(
                this,
                new Comparator<Song>() {
                    @Override
                    public int compare(@NotNull Song data1,
                                       @NotNull Song data2) {
                        return data1.info().artistName().compareTo(data2.info().artistName());
                    }
                });
    }
}
