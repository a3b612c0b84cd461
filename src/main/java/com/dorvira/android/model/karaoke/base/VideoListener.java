/*
 * Callback for when the video view has been initialised.
 */
package com.dorvira.android.model.karaoke.base;

public interface VideoListener {
    void onViewInitialised();
}
