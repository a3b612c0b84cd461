/*
 * Holds a user's followed users as a UserList, built by the base class through createList and
 * returned with its concrete type by list(). One constructor fills it from a UserBean.
 */
package com.dorvira.android.model.data.user.following;

import com.dorvira.android.model.data.DataList;
import com.dorvira.android.model.data.database.DorviRaDBListDataBean;
import com.dorvira.android.model.data.user.User;
import com.dorvira.android.model.data.user.UserBean;
import com.dorvira.android.model.data.user.UserList;

public class UserFollowingBean extends DorviRaDBListDataBean {
    UserFollowingBean(long id) {
        super(id);
    }

    protected UserFollowingBean(UserFollowingBean bean) {
        super(bean);
    }

    protected UserFollowingBean(UserBean user) {
        super(user.id());
        // Each followed-user bean becomes a User in order with no id check, so duplicates in
        // user.following() remain.
        for (UserBean u : user.following()) {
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
