/*
 * A list of User objects that sortByName reorders in place, alphabetically by name.
 */
package com.dorvira.android.model.data.user;

import com.dorvira.android.model.data.DataList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.jetbrains.annotations.NotNull;

public class UserList extends ArrayList<User> implements DataList
{
    public void sortByName()
    {
        Collections.sort(this, new Comparator<User>()
        {
            @Override
            public int compare(@NotNull User u1, @NotNull User u2)
            {
                // Case is ignored, so "alice" sorts before "Bob"; a null name on the first user
                // throws NullPointerException.
                return u1.name().compareToIgnoreCase(u2.name());
            }
        });
    }
}
