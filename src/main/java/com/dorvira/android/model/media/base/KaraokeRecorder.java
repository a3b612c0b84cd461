/*
 * Abstract Recorder subtype whose constructor takes playback and recording settings and passes the
 * listener, recording format and recording filename on to Recorder.
 */
package com.dorvira.android.model.media.base;

import com.dorvira.android.model.media.interfaces.DorviRaMediaObject;

public abstract class KaraokeRecorder extends Recorder
{
	protected KaraokeRecorder(DorviRaMediaObject.Listener listener, MediaEngine.AudioFormat playFormat,
	                          String playFilename, MediaEngine.AudioFormat recordFormat, String recordFilename)
	{
		super(listener, recordFormat, recordFilename);
	}
}
