package com.dorvira.android.model.media.interfaces;

/**
 * Both audio and video karaoke recorders are returned from the engine as this type.
 */
public interface DorviRaKaraokeRecorder extends DorviRaRecorder {

    // interface for karaoke recorders. Empty for now - but here so clients can refer
    // to either ordinary or video karaoke recorders

}
