package com.dorvira.android.model.data.recording;

import com.dorvira.android.model.data.DataList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.jetbrains.annotations.NotNull;

/**
 * Reorders its own Recording elements in place, by one key at a time, through Collections.sort.
 * That sort is stable, so recordings with equal keys keep the order the previous sort left them
 * in.
 */
public class RecordingList extends ArrayList<Recording> implements DataList {

    /**
     * Ascending by artist, with plain String.compareTo, so case counts: "Zed" sorts before "abc".
     * A null artist makes the sort throw a NullPointerException.
     */
    public void sortByArtist() {
        Collections.sort(this, new Comparator<Recording>() {
            @Override
            public int compare(@NotNull Recording data1, @NotNull Recording data2) {
                return data1.info().songArtist().compareTo(data2.info().songArtist());
            }
        });
    }

    public void sortByName() {
        Collections.sort(this, new Comparator<Recording>() {
            @Override
            public int compare(Recording data1, Recording data2) {
                return (data1).info().recordingName().compareTo((data2).info().recordingName());
            }
        });
    }

    /**
     * Descending, because the arguments are swapped. The ratings are strings, so "9" sorts ahead
     * of "10".
     */
    public void sortByRating() {
        Collections.sort(this, new Comparator<Recording>() {
            @Override
            public int compare(Recording data1, Recording data2) {
                return data2.info().rating().compareTo(data1.info().rating());
            }
        });
    }

    /**
     * Highest play count first; Integer.compare gives the sign with no subtraction, so large
     * counts cannot overflow.
     */
    public void sortByPlayCount() {
        Collections.sort(this, new Comparator<Recording>() {
            @Override
            public int compare(@NotNull Recording object1, Recording object2) {
                return Integer.compare(object2.info().playCount(), object1.info().playCount());
            }
        });
    }

    /**
     * Newest first, by the Date from Recording.creationDate() rather than the bean's date string.
     */
    public void sortByDate() {
        Collections.sort(this, new Comparator<Recording>() {
            @Override
            public int compare(Recording object1, Recording object2) {
                return object2.creationDate().compareTo(object1.creationDate());
            }
        });
    }

}
