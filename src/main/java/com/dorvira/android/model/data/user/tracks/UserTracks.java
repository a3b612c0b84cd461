/*
 * Holds the tracks that belong to one user as Track objects, keyed by the user id. A
 * UserTracksBean keeps the list in memory and a UserTracksTable stores it. contains scans the list
 * by track id. add uses contains to skip a track whose id is already present. Unlike the follower
 * lists, the first object kept for an id is never replaced by a later one.
 */
package com.dorvira.android.model.data.user.tracks;

import com.dorvira.android.model.data.DorviRaDataBean;
import com.dorvira.android.model.data.database.DorviRaDBListData;
import com.dorvira.android.model.data.database.DorviRaTable;
import com.dorvira.android.model.data.track.Track;
import com.dorvira.android.model.data.track.TrackBean;
import com.dorvira.android.model.data.user.UserBean;

public class UserTracks extends DorviRaDBListData {
    protected UserTracks(UserTracksBean data) {
        super(data);
    }

    public UserTracks(long id) {
        super(id);
    }

    @Override
    protected DorviRaTable createDatabaseTable() {
        return new UserTracksTable(this);
    }

    @Override
    protected DorviRaTable databaseTable() {
        return mDBTable;
    }

    public UserTracks(UserBean user) {
        // The list is filled directly, bypassing add's check, so duplicate track ids in
        // user.tracks() are kept.
        super(user.id());
        for (TrackBean track : user.tracks()) {
            info().list().add(new Track(track));
        }
    }

    @Override
    protected DorviRaDataBean createInfo(long id) {
        return new UserTracksBean(id);
    }

    @Override
    public UserTracksBean info() {
        return (UserTracksBean) mDetails;
    }

    @Override
    public void invalidate() {
        clear();
    }

    @Override
    public void clear() {
        info().list().clear();
    }

    @Override
    public Track get(int index) {
        return info().list().get(index);
    }

    public boolean contains(long trackId) {
        // A linear scan, so adding n tracks one by one through add costs on the order of n² id
        // comparisons.
        for (Track t: info().list()) {
            if (t.id() == trackId)
                return true;
        }
        return false;
    }

    public void add(Track track) {
        // A known id leaves the list unchanged, e.g. ids [10, 12] plus track 10 stays [10, 12]
        // with the old object.
        if (!contains(track.id()))
            info().list().add(track);
    }
}
