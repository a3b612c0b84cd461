/*
 * Wraps an Android MediaPlayer behind the Player base class. The constructor creates the player
 * and wires one listener to its completion, error, prepared and info events. doPrepare sets the
 * source and prepares asynchronously, and the listener reports readiness, completion and errors
 * back through prepared, stopped and error. Streaming sources are opened as a URI through the
 * engine's context and all others as a path, and bandwidth info events are counted with timers to
 * decide when streaming has failed.
 */
package com.dorvira.android.media;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.dorvira.android.DorviRaEngine;
import com.dorvira.android.model.DorviRaLog;
import com.dorvira.android.model.media.base.MediaEngine;
import com.dorvira.android.model.media.base.Player;
import com.dorvira.android.model.media.interfaces.DorviRaMediaObject;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.NotNull;

public class AndroidAudioPlayer extends Player {
	@NotNull
	protected MediaPlayer mMediaPlayer;
	@NotNull
	protected MediaPlayerListener mMediaPlayerListener;
	/**
	 * The volume last set on the MediaPlayer, which starts at full volume.
	 */
	private float mVolume = 1.0f;

	public AndroidAudioPlayer(DorviRaMediaObject.Listener listener,
							  MediaEngine.AudioFormat playFormat,
							  String playFilename) {
		super(listener, playFormat, playFilename);

		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

		// The listener comes from an overridable method so a subclass can change completion
		// handling; such an override runs before the subclass's own fields are initialized.
		mMediaPlayerListener = createListener();
		mMediaPlayer.setOnCompletionListener(mMediaPlayerListener);
		mMediaPlayer.setOnErrorListener(mMediaPlayerListener);
		mMediaPlayer.setOnPreparedListener(mMediaPlayerListener);
		mMediaPlayer.setOnInfoListener(mMediaPlayerListener);
	}

	protected MediaPlayerListener createListener() {
		return (new MediaPlayerListener());
	}

	@Override
	protected synchronized boolean doPrepare() {
		boolean success;
		try {
			if (mPlayFormat == MediaEngine.AudioFormat.STREAMING) {
				mMediaPlayer.setDataSource(DorviRaEngine.engine().context(),
						Uri.parse(mPlayFilename));
			} else {
				mMediaPlayer.setDataSource(mPlayFilename);
			}
			// prepareAsync returns at once and readiness arrives later in onPrepared, so true here
			// only means the source was accepted.
			mMediaPlayer.prepareAsync();
			success = true;

		} catch (IOException e) {
			e.printStackTrace();
			success = false;
			error(kErrorInvalidSource, "Could not set source for media player");
		}
		return success;
	}

	@Override
	protected synchronized void doStart() {
		mMediaPlayer.start();
		// started is reported straight after MediaPlayer.start, without waiting for any player
		// callback.
		started();
	}

	@Override
	protected synchronized void doStop() {
		// A stopped MediaPlayer must be prepared again before it can start, so prepare runs
		// synchronously here; if it fails the error is reported and stopped(false) is still
		// reported afterwards.
		mMediaPlayer.stop();
		try {
			mMediaPlayer.prepare();
		} catch (IOException e) {
			e.printStackTrace();
			error(kErrorCannotPrepare, e.toString());
		}
		stopped(false);
	}

	@Override
	protected synchronized void doRelease() {
		mMediaPlayer.release();
	}

	@Override
	protected long doDuration() {
		return mMediaPlayer.getDuration();
	}

	@Override
	protected long doPosition() {
		return mMediaPlayer.getCurrentPosition();
	}

	@Override
	protected synchronized void doSetPosition(long position) {
		mMediaPlayer.seekTo((int) position);
	}

	@Override
	protected void doSetVolume(float volume) {
		mMediaPlayer.setVolume(volume, volume);
		// Stored because MediaPlayer has no volume getter, and doVolume returns this value. Both
		// channels get the same level.
		mVolume = volume;
	}

	@Override
	protected float doVolume() {
		return mVolume;
	}

	@Override
	public @NotNull
	String toString() {
		return "Android Audio Player";
	}

	/**
	 * This is the listener we assign to Android player objects
	 */
	protected class MediaPlayerListener implements MediaPlayer.OnCompletionListener,
			MediaPlayer.OnErrorListener,
			MediaPlayer.OnPreparedListener,
			MediaPlayer.OnInfoListener {
		/**
		 * The count of bandwidth events is reset to zero four seconds after each BUFFERING_END,
		 * and reaching three reports a bandwidth error.
		 */
		private static final int kNumBufferingErrorsTillFail = 3;
		private static final int kBufferingErrorReset = 4000; // 4 seconds
		protected int mBufferingErrors = 0;
		private Timer mWaitingToFillBufferTimer;

		@Override
		public void onCompletion(MediaPlayer mediaPlayer) {
			// Events from any MediaPlayer other than this object's own are ignored.
			if (mediaPlayer == mMediaPlayer) {
				stopped(true);
			}
		}

		@Override
		public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
			if (mMediaPlayer == mediaPlayer) {
				switch (what) {
					case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
						error(0, what + " " + extra);
						return (false);
					case MediaPlayer.MEDIA_ERROR_UNKNOWN:
						// Handle specific cases
						switch (extra) {
							case MediaPlayer.MEDIA_ERROR_IO: // There was not enough bandwidth to stream
								error(kErrorNotEnoughBandwidth,
										"Not enough bandwidth to stream");
								break;
							case MediaPlayer.MEDIA_ERROR_SYSTEM:
								error(kErrorInvalidSource,
										"We can't open this source");
								break;
							default:
								error(0, what + " " + extra);
								break;
						}
						return (false);
					default:
						break;
				}
				// Any other error is reported with code 0.
				error(0, what + " " + extra);
			}
			// Returning false tells Android the error was not handled, which makes it call
			// onCompletion, so an error can be followed by stopped(true).
			return (false);
		}

		@Override
		public void onPrepared(MediaPlayer mediaPlayer) {
			// Skipped while mPrepared is already set, so a repeated prepared callback is not
			// reported twice.
			if ((mMediaPlayer == mediaPlayer) && !mPrepared) {
				DorviRaLog.log(1,
						4,
						"DorviRa SDK",
						"Android Audio Player the media player is PREPARED");
				prepared();
			}
		}

		@Override
		public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
			if (mMediaPlayer == mediaPlayer) {
				DorviRaLog.log(1,
						1,
						"DorviRa SDK",
						"Info: " + what + " " + extra);
				// Track buffering errors
				switch (what) {
					case MediaPlayer.MEDIA_INFO_BUFFERING_END:
						// Stop the buffer timer if we were counting down..
						if (mWaitingToFillBufferTimer != null) {
							mWaitingToFillBufferTimer.cancel();
						}
						// ..and start a new one to reset the buffer error count
						TimerTask resetBufferingErrors = new TimerTask() {
							@Override
							public void run() {
								mBufferingErrors = 0;
							}
						};
						// The reset task is not kept in a field, so a later bandwidth event does
						// not cancel it; with counts at 2, the reset still sets them back to 0
						// four seconds after the buffering end.
						new Timer().schedule(resetBufferingErrors, kBufferingErrorReset);
						break;
					case 703: // MEDIA_INFO_NETWORK_BANDWIDTH
						// If there are too many buffering errors, give up...
						mBufferingErrors++;
						// ..and start a timer to KO if buffering happens repeatedly, in place of the last one
						if (mWaitingToFillBufferTimer != null) {
							mWaitingToFillBufferTimer.cancel();
						}
						// Example: an event at 0s arms an error for 4s; a BUFFERING_END before
						// then cancels it, and a second event at 1s replaces it with one due at
						// 5s.
						mWaitingToFillBufferTimer = new Timer();
						mWaitingToFillBufferTimer.schedule(new TimerTask() {
							@Override
							public void run() {
								// The task cancels its own timer before reporting, so it fires at
								// most once.
								if (mWaitingToFillBufferTimer != null) {
									mWaitingToFillBufferTimer.cancel();
								}
								error(kErrorNotEnoughBandwidth, "Not enough bandwidth to stream");
							}
						}, kBufferingErrorReset);
						// Only the event that brings the count to exactly three reports at once,
						// cancelling the pending timer first.
						if (mBufferingErrors == (kNumBufferingErrorsTillFail)) {
							if (mWaitingToFillBufferTimer != null) {
								mWaitingToFillBufferTimer.cancel();
							}
							error(kErrorNotEnoughBandwidth, "Not enough bandwidth to stream");
						}
						break;
					default:
						break;
				}
			}
			return false;
		}
	}
}
