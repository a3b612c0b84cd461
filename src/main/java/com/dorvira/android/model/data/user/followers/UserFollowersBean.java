/*
 * Holds a user's followers as a UserList, created by the base class through createList and
 * returned with its concrete type by list(). One constructor fills the list from a UserBean's
 * follower beans.
 */
package com.dorvira.android.model.data.user.followers;

import com.dorvira.android.model.data.DataList;
import com.dorvira.android.model.data.database.DorviRaDBListDataBean;
import com.dorvira.android.model.data.user.User;
import com.dorvira.android.model.data.user.UserBean;
import com.dorvira.android.model.data.user.UserList;

public class UserFollowersBean extends DorviRaDBListDataBean {

    UserFollowersBean(long id) {
        super(id);
    }

    protected UserFollowersBean(UserFollowersBean bean) {
        super(bean);
    }

    protected UserFollowersBean(UserBean user) {
        super(user.id());
        // Each follower bean is wrapped in a User in order with no id check, so duplicates in
        // user.followers() stay duplicated.
        for (UserBean u : user.followers()) {
            list().add(new User(u));
        }
    }

    @Override
    protected DataList createList() {
        return new UserList();
    }

    @Override
    public UserList list() {
        return (UserList) mList;
    }
}
