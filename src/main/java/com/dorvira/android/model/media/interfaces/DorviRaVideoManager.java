/*
 * Contract for coordinating video surfaces with a video player. Views are added, removed, made
 * current, resized to a video's dimensions and given a display. The Listener supplies a
 * MediaController control interface and is told when a view is initialised.
 */
package com.dorvira.android.model.media.interfaces;

import android.widget.MediaController;

import com.dorvira.android.model.view.ManagedSurfaceView;

public interface DorviRaVideoManager {

	/**
	 * Display modes for on-screen media controls, passed to showControls.
	 */
	enum MediaControlsStatus {
		ENotShown, EShown, ESticky
	}
	interface Listener {
		MediaController.MediaPlayerControl controller();
		void onViewInitialised();
	}

	boolean hasViews();

	void addView(ManagedSurfaceView managedSurfaceView);
	void removeView(ManagedSurfaceView managedSurfaceView);
	void setCurrentView(ManagedSurfaceView managedSurfaceView);
	void resizeViewToFit(int videoWidth, int videoHeight);
	int videoWidth();
	int videoHeight();
	void setListener(Listener listener);
	void showControls(MediaControlsStatus status);
	void setDisplay();
	void setPlayer(DorviRaVideoPlayer newPlayer);
}
