package com.dorvira.android.media;

import android.media.MediaPlayer;

import com.dorvira.android.model.DorviRaLog;
import com.dorvira.android.model.media.base.MediaEngine;
import com.dorvira.android.model.media.interfaces.DorviRaMediaObject;
import com.dorvira.android.model.media.interfaces.DorviRaPlayer;
import com.dorvira.android.model.media.interfaces.DorviRaSynchronizedPlayers;

import org.jetbrains.annotations.NotNull;

/**
 * Plays a main track together with a backing track. Error events from the backing player are
 * reported as this object's own, and playback is reported completed once both tracks have ended.
 */
public class AndroidAudioSynchronizedPlayers extends AndroidAudioPlayer implements DorviRaSynchronizedPlayers {

	@NotNull
	private DorviRaPlayer mBackingTrackPlayer;
	private boolean mCompleted = true;
	/**
	 * Cleared when both players prepare, so only the second prepared() call reports.
	 */
	private boolean mOnePlayerPrepared = true;

	public AndroidAudioSynchronizedPlayers(DorviRaMediaObject.Listener listener,
										   MediaEngine.AudioFormat playFormat,
										   String playFilename,
										   MediaEngine.AudioFormat backingTrackFormat,
										   String backingTrackFilename) {
		super(listener, playFormat, playFilename);

		// The backing player gets its own listener, which relays its prepared, stopped and error
		// callbacks to this object.
		mBackingTrackPlayer = new AndroidAudioPlayer(new BackingTrackPlayerListener(),
				backingTrackFormat, backingTrackFilename);
	}

	@Override
	public float volume2() {
		return mBackingTrackPlayer.volume();
	}

	@Override
	public void setVolume2(float volume2) {
		mBackingTrackPlayer.setVolume(volume2);
	}

	@Override
	protected synchronized boolean doPrepare() {
		mOnePlayerPrepared = false;
		mBackingTrackPlayer.prepare();
		return super.doPrepare();
	}

	@Override
	protected MediaPlayerListener createListener() {
		// The main track's completion is paired with the backing track's.
		return new MediaPlayerListener() {
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				if (mediaPlayer == mMediaPlayer) {
					callOnCompletionIfNeeded();
				}
			}
		};
	}

	@Override
	protected synchronized void doStart() {
		mCompleted = false;
		super.doStart();
		mBackingTrackPlayer.start();
	}

	@Override
	protected synchronized void doStop() {
		mBackingTrackPlayer.stop();
		super.doStop();
	}

	@Override
	protected synchronized void doSetPosition(long position) {
		super.doSetPosition(position);
		mBackingTrackPlayer.setPosition(position);
	}

	@Override
	protected synchronized void doRelease() {
		mBackingTrackPlayer.release();
		super.doRelease();
	}

	private synchronized void callOnCompletionIfNeeded() {
		if (mCompleted) {
			stopped(true);
		} else {
			mCompleted = true;
		}
	}

	@Override
	public synchronized void prepared() {
		if (mOnePlayerPrepared) {
			DorviRaLog.log(1,
					4,
					"DorviRa SDK",
					"AndroidAudioSynchronizedPlayers calling on playbackPrepared");
			super.prepared();
		} else {
			mOnePlayerPrepared = true;
		}
	}

	@Override
	public @NotNull
	String toString() {
		return "Android Audio Synchronized Players";
	}

	private class BackingTrackPlayerListener implements DorviRaMediaObject.Listener {
		@Override
		public void onPrepared() {
			AndroidAudioSynchronizedPlayers.this.prepared();
		}

		@Override
		public void onStarted() {
			// Don't need to do anything here.
		}

		@Override
		public void onStopped(boolean completed) {
			// Only its completion counts; the backing track is stopped only when this object stops.
			if (completed) {
				callOnCompletionIfNeeded();
			}
		}

		@Override
		public void onError(int errorCode, String error) {
			AndroidAudioSynchronizedPlayers.this.error(errorCode, error);
		}
	}
}
