/*
 * Holds the users that one user follows, keyed by that user's id. A UserFollowingBean keeps the
 * list in memory and a UserFollowingTable stores it. The base class builds both through createInfo
 * and createDatabaseTable. info() and databaseTable() return them cast to these concrete types.
 * add replaces an entry with the same id, so a user added through it appears once.
 */
package com.dorvira.android.model.data.user.following;

import com.dorvira.android.model.data.DorviRaDataBean;
import com.dorvira.android.model.data.database.DorviRaDBListData;
import com.dorvira.android.model.data.database.DorviRaTable;
import com.dorvira.android.model.data.user.User;
import com.dorvira.android.model.data.user.UserBean;

public class UserFollowing extends DorviRaDBListData {
    public UserFollowing(long id) {
        super(id);
    }

    public UserFollowing(UserFollowingBean userfollowingbean) {
        super(userfollowingbean);
    }

    public UserFollowing(UserBean user) {
        super(user.id());
        // The list is filled directly, bypassing add, so duplicate ids in user.following() are
        // kept.
        for (UserBean f : user.following()) {
            info().list().add(new User(f));
        }
    }

    @Override
    protected DorviRaTable createDatabaseTable() {
        return new UserFollowingTable(this);
    }

    @Override
    protected DorviRaTable databaseTable() {
        return mDBTable;
    }

    @Override
    protected DorviRaDataBean createInfo(long id) {
        return new UserFollowingBean(id);
    }

    @Override
    public UserFollowingBean info() {
        return (UserFollowingBean) mDetails;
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

    public void add(User following) {
        // Removing first moves a re-added user to the end, e.g. ids [3, 5] plus a new 3 gives [5,
        // 3].
        remove(following);
        info().list().add(following);
    }

    public void remove(User following) {
        // Matching is by id, and the loop stops after the first removal so iteration does not
        // continue over the changed list.
        for (User existing_following : info().list()) {
            if (existing_following.id() == following.id()) {
                info().list().remove(existing_following);
                break;
            }
        }
    }
}
