/*
 * Holds the list of users who follow one user, keyed by that user's id. A UserFollowersBean keeps
 * the list in memory and a UserFollowersTable stores it. The base class builds both through
 * createInfo and createDatabaseTable. info() and databaseTable() return the base fields cast to
 * these concrete types. add replaces any entry with the same follower id instead of appending a
 * second one.
 */
package com.dorvira.android.model.data.user.followers;

import com.dorvira.android.model.data.DorviRaDataBean;
import com.dorvira.android.model.data.database.DorviRaDBListData;
import com.dorvira.android.model.data.database.DorviRaTable;
import com.dorvira.android.model.data.user.User;
import com.dorvira.android.model.data.user.UserBean;

public class UserFollowers extends DorviRaDBListData {
    protected UserFollowers(UserFollowersBean data) {
        super(data);
    }

    public UserFollowers(long id) {
        super(id);
    }

    public UserFollowers(UserBean user) {
        super(user.id());
    }

    @Override
    protected DorviRaTable createDatabaseTable() {
        return new UserFollowersTable(this);
    }

    @Override
    protected DorviRaTable databaseTable() {
        return mDBTable;
    }

    @Override
    protected DorviRaDataBean createInfo(long id) {
        return new UserFollowersBean(id);
    }

    @Override
    public UserFollowersBean info() {
        return (UserFollowersBean) mDetails;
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
    public User get(int index) {
        return info().list().get(index);
    }

    public void add(User follower) {
        // Removing first moves a re-added follower to the end with the new object, e.g. list ids
        // [7, 9] plus a new 7 gives [9, 7].
        remove(follower);
        info().list().add(follower);
    }

    void remove(User follower) {
        // Matching is by id, not object identity, so a fresh User for the same id still finds the
        // old entry; the loop ends right after removing so it does not go on iterating over the
        // changed list.
        for (User existing_follower : info().list()) {
            if (existing_follower.id() == follower.id()) {
                info().list().remove(existing_follower);
                break;
            }
        }
    }
}
