/*
 * Abstract recording-song state whose final setPosition makes every subclass forward seek requests
 * to the recording engine's doSetPlaybackPosition.
 */
package com.dorvira.android.model.karaoke.record;

abstract class RecordStatePlayInitialised extends RecordSongStateInitialised
{
	/********************************
	 * Constructor
	 ********************************/

	RecordStatePlayInitialised(DorviRaRecordingEngine recorder)
	{
		super(recorder);
	}

	/********************************
	 * void setPosition()
	 ********************************/

	@Override
	public final void setPosition(long position)
	{
		recorder().doSetPlaybackPosition(position);
	}

}
