/*
 * Artist bean: the inherited id plus a name that Artist writes directly.
 */
package com.dorvira.android.model.data.artist;

import com.dorvira.android.model.data.DorviRaDataBean;

public class ArtistBean extends DorviRaDataBean{
    String mName;

    ArtistBean(long id) {
        super(id);
    }

    public String name() {
        return mName;
    }
}
