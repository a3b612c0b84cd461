/*
 * Holds one search result's name and category, set and read through plain accessors with no
 * checks.
 */
package com.dorvira.android.model.data;

public class AutoSearchResultBean {
    private String searchResultName;
    private String searchResultCategory;

    public String getSearchResultName() {
        return searchResultName;
    }

    public void setSearchResultName(String searchResultName) {
        this.searchResultName = searchResultName;
    }

    public String getSearchResultCategory() {
        return searchResultCategory;
    }

    public void setSearchResultCategory(String searchResultCategory) {
        this.searchResultCategory = searchResultCategory;
    }
}
