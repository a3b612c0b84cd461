/*
 * Robolectric shadow of MediaPlayer for tests that play video. It keeps the size listener and the
 * display the app hands the player, and it reports a 640x480 picture once a size listener is set.
 * On preparation it tells that listener the size before the prepared listener runs. The static
 * helpers fake a screen's SurfaceView being created and later destroyed. All tests share the list
 * of shown surfaces, so it must be emptied between tests.
 */
package com.dorvira.android;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.robolectric.Shadows.shadowOf;

/** A device's player of a video file: a player that asks for the picture's size learns it (640x480) just before it is prepared, and shows the picture on the display it is given. */
@Implements(MediaPlayer.class)
public class Film extends ShadowMediaPlayer {
	@RealObject MediaPlayer mPlayer;
	MediaPlayer.OnVideoSizeChangedListener mSizeListener;
	/**
	 * Public so tests can check which surface the app gave the player; it holds whatever was last
	 * set, null included.
	 */
	public SurfaceHolder mDisplay;

	@Implementation
	protected void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener) {
		mSizeListener = listener;
	}

	@Implementation
	protected void setDisplay(SurfaceHolder display) {
		mDisplay = display;
	}

	@Implementation
	@Override
	protected int getVideoWidth() {
		// Returns 0 until a size listener exists, so code that reads the size before registering
		// one sees no picture.
		return mSizeListener == null ? 0 : 640;
	}

	@Implementation
	@Override
	protected int getVideoHeight() {
		return mSizeListener == null ? 0 : 480;
	}

	@Override
	public void invokePreparedListener() {
		// The size listener runs first, so the app already knows 640x480 when its prepared
		// listener runs. With no size listener, only prepared is reported.
		if (mSizeListener != null)
			mSizeListener.onVideoSizeChanged(mPlayer, 640, 480);
		super.invokePreparedListener();
	}

	/** The surfaces shown since the list was last cleared. */
	public static final List<SurfaceView> sShown = new ArrayList<>();

	/** A surface view of the screen, once the screen shows it and its surface is made. */
	public static <T extends SurfaceView> T shown(Activity screen, int view) {
		T surface = screen.findViewById(view);
		// Calls every callback the fake holder has, so whatever the screen registered sees
		// surfaceCreated as it would on a device.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(surface.getHolder());
		sShown.add(surface);
		return surface;
	}

	/** The shown surfaces go, as a phone's do when their screens stop. */
	public static void gone() {
		for (SurfaceView surface : sShown)
			for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
				callback.surfaceDestroyed(surface.getHolder());
		sShown.clear();
	}
}
