package com.dorvira.android.model.karaoke.record;

import com.dorvira.android.model.karaoke.base.DorviRaPlaybackEngineBase;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Waits for the backing track's playback to stop and only then starts recording. It reports
 * EStartingPlayback as its playback id and has no recording id.
 */
class RecordSongStateWaitingToRecord extends RecordSongStatePlaybackInitialised
{
	/********************************
	 * Constructor
	 ********************************/

	RecordSongStateWaitingToRecord(DorviRaRecordingEngine recorder)
	{
		super(recorder);
	}

	/********************************
	 * boolean enter()
	 ********************************/

	@Override
	public boolean enter()
	{
		// Nothing happens on entry; the next step is driven by the playback callbacks.
		return true;
	}

	/********************************
	 * void playbackStopped()
	 ********************************/

	@Override
	public final void playbackStopped(boolean completion)
	{
		/**
		 * playback has completed or been stopped
		 * release the player, then prepare and start recording
		 */

		recorder().onPlaybackStopped(completion);
		// The player is released before recording is prepared, so the two never hold the audio
		// device at the same time.
		recorder().doReleasePlayer();
		recorder().doPrepareAndRecord();
	}

	/********************************
	 * void playbackStarted()
	 ********************************/

	@Override
	public final void playbackStarted()
	{
		/**
		 * playback started while waiting to record: stop it again,
		 * recording is then started once playback has stopped
		 */

		recorder().doStopPlayback();
	}

	/******************************************
	 * DorviRaPlaybackEngineBase.PlaybackState id()
	 ******************************************/

	@NotNull
	@Override
	public DorviRaPlaybackEngineBase.PlaybackState id() { return DorviRaPlaybackEngineBase.PlaybackState.EStartingPlayback; }

	/******************************************
	 * DorviRaRecordingEngine.RecordingState recordingId()
	 ******************************************/

	@Nullable
	@Override
	DorviRaRecordingEngine.RecordingState recordingId() { return null; }

	/********************************
	 * String toString()
	 ********************************/

	@NotNull
	@Override
	public String toString()
	{
		return "WaitingToRecord";
	}
}
