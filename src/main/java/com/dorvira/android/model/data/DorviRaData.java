package com.dorvira.android.model.data;

import org.jetbrains.annotations.NotNull;

import rx.Observable;

/**
 * This Object describes a DorviRa Data by Data type
 * For every DorviRa data we should create a bean
 * holding the values that returned from the server
 * @see com.dorvira.android.model.data.DorviRaDataBean
 */
@SuppressWarnings("UnusedDeclaration")
public abstract class DorviRaData {
    @NotNull
    protected final DorviRaDataBean mDetails;

    @NotNull
    protected final Object mFetchDetailsSyncObject = new Object();

    /**
     * Shares the same bean instance rather than copying it, so a change made through one object is
     * seen by the other.
     */
    protected DorviRaData(DorviRaData data) {
        mDetails = data.mDetails;
    }

    /**
     * createInfo is called from this constructor, so a subclass override runs before that
     * subclass's own field initializers.
     */
    protected DorviRaData(long id) {
        mDetails = createInfo(id);
    }

    protected DorviRaData(DorviRaDataBean info) {
        mDetails = info;
    }

    protected abstract DorviRaDataBean createInfo(long id);

    public final long id() {
        return info().id();
    }

    public abstract <T extends DorviRaDataBean> T info();

    /**
     * Returns null here; subclasses that can load details override it.
     */
    public Observable<? extends DorviRaData> fetchDetails() {
        return null;
    }
}
