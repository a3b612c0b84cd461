/*
 * Joins the synchronized-player and video-player contracts into one type and adds nothing else.
 */
package com.dorvira.android.model.media.interfaces;

public interface DorviRaVideoSynchronizedPlayers extends DorviRaSynchronizedPlayers, DorviRaVideoPlayer {
}
