/*
 * Declares one no-argument method, resetItemPlaying, that implementing list adapters must provide.
 */
package com.dorvira.android.adapters;

public interface DorviRaListAdapter {
    
    public void resetItemPlaying();

}
