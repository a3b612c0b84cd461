/*
 * Playback contract that adds seeking, volume, and playing and streaming queries to the common
 * media object.
 */
package com.dorvira.android.model.media.interfaces;

public interface DorviRaPlayer extends DorviRaMediaObject {

    boolean isPlaying();
    boolean isStreamingPlayer();
    void setPosition(long msec);
    void setVolume(float volume);

}
