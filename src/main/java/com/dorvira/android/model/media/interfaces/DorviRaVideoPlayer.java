/*
 * Player contract for video that adds the video's width and height and the SurfaceHolder it draws
 * into.
 */
package com.dorvira.android.model.media.interfaces;

import android.view.SurfaceHolder;

public interface DorviRaVideoPlayer extends DorviRaPlayer {

    int getVideoWidth();
    int getVideoHeight();
    void setDisplay(SurfaceHolder surfaceHolder);


}
