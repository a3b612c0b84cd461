package com.dorvira.android.media;

import android.media.MediaRecorder;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.android.model.DorviRaLog;
import com.dorvira.android.model.media.base.KaraokeRecorder;
import com.dorvira.android.model.media.base.MediaEngine;
import com.dorvira.android.model.media.interfaces.DorviRaKaraokeRecorder;
import com.dorvira.android.model.media.interfaces.DorviRaMediaObject;
import com.dorvira.android.model.media.interfaces.DorviRaPlayer;
import com.dorvira.android.model.media.interfaces.DorviRaPreview;

import java.io.File;
import java.io.InvalidObjectException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Records the microphone to an audio file while a DorviRaPlayer plays the backing track. Prepared
 * is reported only after both the recorder and that player have signalled readiness.
 */
public class AndroidAudioKaraokeRecorder extends KaraokeRecorder implements DorviRaKaraokeRecorder {
	@Nullable
	protected MediaRecorder mRecorder;
	protected RecorderListener mRecorderListener = new RecorderListener();
	protected boolean mRecorderOrPlayerPrepared = false;
	protected DorviRaPreview mPreview;
	@Nullable
	protected DorviRaPlayer mPlayer;

	/**
	 * Initializes the karaoke recorder
	 *
	 * @param listener       Listener that will receive callbacks from the recording session
	 * @param playFormat     File format of the backing track to be played
	 * @param playFilename   File name of the backing track to be played
	 * @param recordFormat   File format of the recorded audio file (only AAC is supported)
	 * @param recordFilename File name of the recorded audio file (path + filename w/o format)
	 * @param preview        The preview that is handed the recorder
	 */
	protected AndroidAudioKaraokeRecorder(DorviRaMediaObject.Listener listener,
										  MediaEngine.AudioFormat playFormat,
										  String playFilename,
										  MediaEngine.AudioFormat recordFormat,
										  String recordFilename,
										  DorviRaPreview preview) {
		super(listener, playFormat, playFilename, recordFormat, recordFilename);

		mPreview = preview;
		try {
			mPlayer = DorviRaEngine.engine().mediaEngine()
					.createPlayer(new PlayListener(), playFormat, playFilename);
		} catch (InvalidObjectException e) {
			e.printStackTrace();
		}
		// The player's readiness comes back through PlayListener.onPrepared, which counts as one
		// of the two signals in callOnPreparedIfNeeded.
		mPlayer.prepare();
	}

	@Override
	protected void doStart() {
		// The recorder starts before the backing track and stops after it (PlayListener.onStopped),
		// so the recording spans the whole playback.
		mRecorder.start();
		mPlayer.start();
	}

	@Override
	protected void doStop() {
		mPlayer.stop();
	}

	protected void createRecorder() {
		mRecorder = new MediaRecorder();
		mRecorder.setOnErrorListener(mRecorderListener);
		mRecorder.setOnInfoListener(mRecorderListener);

		mPreview.setRecorder(mRecorder);
	}

	protected String createOutputFile() {
		// The directory is everything before the last "/"; for example "/sdcard/ps/take1" gives
		// "/sdcard/ps". With no "/" at all, substring throws, and doPrepare catches it and returns
		// false.
		String dir = mRecordFilename.substring(0, mRecordFilename.lastIndexOf("/"));

		// Create output dir if it doesn't exist
		File outputDir = new File(dir);
		// The result of mkdirs is ignored, so a directory that cannot be made only shows up when
		// the recorder is prepared.
		if (!outputDir.exists()) {
			//noinspection ResultOfMethodCallIgnored
			outputDir.mkdirs();
		}

		return recordingFilename();
	}

	@Override
	protected boolean doPrepare() {
		boolean success = true;
		try {
			if ((mRecordFormat == MediaEngine.AudioFormat.UNKNOWN) || (mRecordFormat.isVideoFormat())) {
				mRecordFormat = MediaEngine.AudioFormat.AAC;
			}
			// MediaRecorder requires this order: source, output format, encoder, output file, then
			// prepare. Changing it throws IllegalStateException.
			createRecorder();
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			String recordFile = createOutputFile();
			mRecorder.setOutputFile(recordFile);
			mRecorder.setAudioSamplingRate(16000);
			mRecorder.prepare();
			// A successful recorder prepare is one of the two readiness signals; the backing
			// player supplies the other.
			callOnPreparedIfNeeded();
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		}

		return success;
	}

	/**
	 * References are nulled after release, so a repeated call does nothing.
	 */
	@Override
	protected synchronized void doRelease() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		if (mRecorder != null) {
			mPreview.setRecorder(null);
			mRecorder.release();
			mRecorder = null;
		}
	}

	@Override
	public long doDuration() {
		return mPlayer.duration();
	}

	@Override
	protected long doPosition() {
		return mPlayer.position();
	}

	@Override
	protected float doVolume() {
		return mPlayer.volume();
	}

	@Override
	public @NotNull
	String toString() {
		return "Android Audio Karaoke Recorder";
	}

	/**
	 * Reports prepared only on the second call, i.e. once both the recorder and the player are ready
	 */
	protected synchronized void callOnPreparedIfNeeded() {
		// The flag is never reset, so every call after the first reports prepared again.
		if (mRecorderOrPlayerPrepared) {
			prepared();
		} else {
			mRecorderOrPlayerPrepared = true;
		}
	}

	/**
	 * @return the filename of the recorded audio file
	 */
	@Override
	public String recordingFilename() {
		return mRecordFilename + mRecordFormat.suffix();
	}

	/**
	 * Relays recorder callbacks to our listener
	 */
	private class RecorderListener implements MediaRecorder.OnErrorListener, MediaRecorder.OnInfoListener {
		@Override
		public void onError(MediaRecorder mediaRecorder, int what, int extra) {
			DorviRaLog.log(1,
					1,
					"DorviRa SDK",
					"Media recorder error " + what + " " + extra);
			// Recorder errors are logged and also forwarded, with the platform's `what` used as
			// the error code.
			error(what, "Media recorder error " + what + " " + extra);
		}

		@Override
		public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
			DorviRaLog.log(1,
					1,
					"DorviRa SDK",
					"Media recorder info " + what + " " + extra);
		}
	}

	/**
	 * Relays player callbacks to our listener
	 */
	private class PlayListener implements DorviRaMediaObject.Listener {
		@Override
		public void onStopped(boolean completed) {
			// The recording stops whenever the backing track stops, whether or not it completed,
			// before the stop is reported. The preview no longer reads its level from then on.
			mPreview.setRecorder(null);
			mRecorder.stop();
			stopped(completed);
		}

		@Override
		public void onStarted() {
			started();
		}

		@Override
		public void onError(int errorCode, String error) {
			error(errorCode, error);
		}

		@Override
		public void onPrepared() {
			callOnPreparedIfNeeded();
		}
	}
}
