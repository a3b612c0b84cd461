/*
 * Base for a player that holds a recording format and filename alongside its playback pair. The
 * playback values are passed to Player. State handling and the position and volume guards are
 * inherited unchanged.
 */
package com.dorvira.android.model.media.base;

import com.dorvira.android.model.media.interfaces.DorviRaMediaObject;
import com.dorvira.android.model.media.interfaces.DorviRaSynchronizedPlayers;

public abstract class SynchronizedPlayers extends Player implements DorviRaSynchronizedPlayers  {

    private final MediaEngine.AudioFormat mRecordingFormat;
    protected final String mRecordingFilename;

    protected SynchronizedPlayers(DorviRaMediaObject.Listener listener, MediaEngine.AudioFormat playFormat, String playFilename, MediaEngine.AudioFormat recFormat, String recFilename) {
        super(listener, playFormat, playFilename);
        mRecordingFormat = recFormat;
        mRecordingFilename = recFilename;
    }


}
