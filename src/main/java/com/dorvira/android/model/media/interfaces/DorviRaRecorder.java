/*
 * Recorder contract: a media object that also reports the filename it records to.
 */
package com.dorvira.android.model.media.interfaces;

public interface DorviRaRecorder extends DorviRaMediaObject {

    String recordingFilename();
}
