/*
 * Gives access to the video view manager, video player and video listener of a video-capable
 * playback.
 */
package com.dorvira.android.model.karaoke.base;

import com.dorvira.android.model.media.interfaces.DorviRaVideoManager;
import com.dorvira.android.model.media.interfaces.DorviRaVideoPlayer;

public interface DorviRaVideoPlayback {
    DorviRaVideoManager videoViews();
    DorviRaVideoPlayer videoPlayer();
    public VideoListener videoListener();
}
