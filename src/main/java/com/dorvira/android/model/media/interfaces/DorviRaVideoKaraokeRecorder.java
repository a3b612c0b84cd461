package com.dorvira.android.model.media.interfaces;

/**
 * The engine returns video karaoke recorders as the broader DorviRaKaraokeRecorder type.
 */
public interface DorviRaVideoKaraokeRecorder extends DorviRaKaraokeRecorder  {

}
