/*
 * Lets list types report their element count through a single size method.
 */
package com.dorvira.android.model.data;

public interface DataList {
    int size();
}
