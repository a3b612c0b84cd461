package com.dorvira.android.model.media.interfaces;

public interface DorviRaSynchronizedPlayers extends DorviRaPlayer {

    // interface for synchronized players : basically the same as for ordinary players
    // but adds a second volume control
    void setVolume2(float volume);
    /**
     * Paired with setVolume2. The first volume uses the inherited setVolume and volume().
     */
    float volume2();
}
