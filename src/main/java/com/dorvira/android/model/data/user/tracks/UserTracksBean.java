/*
 * Holds a user's tracks as a TrackList, created by the base class through createList and returned
 * with its concrete type by list(). One constructor fills it from a UserBean's track beans.
 */
package com.dorvira.android.model.data.user.tracks;

import com.dorvira.android.model.data.DataList;
import com.dorvira.android.model.data.database.DorviRaDBListDataBean;
import com.dorvira.android.model.data.track.Track;
import com.dorvira.android.model.data.track.TrackBean;
import com.dorvira.android.model.data.track.TrackList;
import com.dorvira.android.model.data.user.UserBean;

public class UserTracksBean extends DorviRaDBListDataBean {
    UserTracksBean(long id) {
        super(id);
    }

    protected UserTracksBean(UserTracksBean bean) {
        super(bean);
    }

    protected UserTracksBean(UserBean user) {
        super(user.id());
        // Each track bean is wrapped in a Track in order, with no duplicate check.
        for (TrackBean t : user.tracks()) {
            list().add(new Track(t));
        }
    }

    @Override
    protected DataList createList() {
        return new TrackList();
    }

    @Override
    public TrackList list() {
        return (TrackList) mList;
    }
}
