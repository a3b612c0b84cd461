/*
 * An ArrayList of Track values that also implements DataList.
 */
package com.dorvira.android.model.data.track;

import com.dorvira.android.model.data.DataList;

import java.util.ArrayList;

public class TrackList extends ArrayList<Track> implements DataList
{

}
