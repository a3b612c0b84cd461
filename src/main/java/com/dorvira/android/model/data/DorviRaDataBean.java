package com.dorvira.android.model.data;

import java.io.Serializable;

/**
 * This bean describes the DorviRa Data and
 * the values returned by the server
 *
 * @see com.dorvira.android.model.data.DorviRaData
 */
public class DorviRaDataBean<T extends DorviRaDataBean<T>> implements Serializable {
    /**
     * Fixed at construction. The copy constructor takes only the id from the other bean.
     */
    private final long mId;

    protected DorviRaDataBean(DorviRaDataBean info) {
        mId = info.mId;
    }

    protected DorviRaDataBean(long id) {
        mId = id;
    }

    public long id() {
        return mId;
    }
}
