/*
 * Keeps a single camera for the whole process in static fields and lets any view show its preview.
 * takeCamera opens a camera by id and releaseCamera frees it; the other static calls throw
 * NoCameraAvailableException while none is held. A view stores its rotation and size in
 * setParameters and starts the preview at once if its surface exists, otherwise surfaceCreated
 * starts it later. stopPreview withdraws that request. For recording, unlockCamera hands the
 * camera to the recorder from setRecorder, and lockCamera takes it back.
 */
package com.dorvira.android.model.view;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import com.dorvira.android.model.media.interfaces.DorviRaCameraPreview;

import java.io.IOException;

/**
 * The camera preview. The one camera the app holds, its id (-1 when none) and the recorder that is
 * to use it are static; a view shows that camera's preview once its surface exists.
 */
public class CameraSurfaceView extends ManagedSurfaceView
{
	private static Camera sCamera;
	private static int sCameraId = DorviRaCameraPreview.NO_CAMERA;
	/**
	 * Set through any view's setRecorder and shared by all views.
	 */
	private static MediaRecorder sRecorder;

	/**
	 * Records that a preview was asked for, so a surface created later still starts it.
	 */
	private boolean mPreviewWanted = false;
	private int mRotation;
	private int mPreviewWidth;
	private int mPreviewHeight;

	public CameraSurfaceView(Context context, AttributeSet attr)
	{
		super(context, attr);
	}

	public static int cameraCount()
	{
		return Camera.getNumberOfCameras();
	}

	public static int frontFacing()
	{
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int id = 0; id < cameraCount(); id++)
		{
			Camera.getCameraInfo(id, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
				return id;
		}
		// -1 when no camera faces the front.
		return -1;
	}

	/**
	 * Does nothing when the camera is already held; otherwise releases the held one and opens this one.
	 */
	public static synchronized void takeCamera(int id) throws NoCameraAvailableException
	{
		// Taking the camera already held would otherwise release and reopen it, so the same id
		// returns early.
		if (id == sCameraId)
			return;
		releaseCamera();
		try
		{
			// Camera.open throws a RuntimeException when the camera is in use or absent, and that
			// becomes NoCameraAvailableException.
			sCamera = Camera.open(id);
		}
		catch (RuntimeException e)
		{
			throw new NoCameraAvailableException();
		}
		if (sCamera == null)
			throw new NoCameraAvailableException();
		// The id is set only after a successful open, so a failure leaves the NO_CAMERA that
		// releaseCamera set.
		sCameraId = id;
	}

	public static synchronized void releaseCamera()
	{
		if (sCamera != null)
		{
			sCamera.stopPreview();
			sCamera.release();
			sCamera = null;
		}
		sCameraId = DorviRaCameraPreview.NO_CAMERA;
	}

	/**
	 * Not synchronized itself, but every caller in this class is.
	 */
	private static Camera camera() throws NoCameraAvailableException
	{
		if (sCamera == null)
			throw new NoCameraAvailableException();
		return sCamera;
	}

	public static synchronized Camera.Parameters getCameraParameters() throws NoCameraAvailableException
	{
		return camera().getParameters();
	}

	public static synchronized Camera.CameraInfo cameraInfo() throws NoCameraAvailableException
	{
		// Called only to fail fast when no camera is held; the info itself comes from the stored
		// id.
		camera();
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(sCameraId, info);
		return info;
	}

	public static int cameraId()
	{
		return sCameraId;
	}

	/**
	 * Unlocks the held camera and hands it to the recorder given to setRecorder.
	 */
	public static synchronized void unlockCamera() throws NoCameraAvailableException
	{
		// The camera must be unlocked before the recorder can use it. lockCamera takes it back
		// after recording.
		camera().unlock();
		if (sRecorder != null)
			sRecorder.setCamera(sCamera);
	}

	public static synchronized void lockCamera()
	{
		if (sCamera != null)
			sCamera.lock();
	}

	public void setRecorder(MediaRecorder recorder)
	{
		// An instance method that writes the static field, so the last call on any view wins.
		sRecorder = recorder;
	}

	/**
	 * Rotation in degrees and preview size as the view shows it (0x0 keeps the camera's size). The
	 * preview starts now if the surface exists, else when it is created.
	 */
	public void setParameters(int rotationDegrees, int previewWidth, int previewHeight) throws NoCameraAvailableException
	{
		mRotation = rotationDegrees;
		mPreviewWidth = previewWidth;
		mPreviewHeight = previewHeight;
		mPreviewWanted = true;
		if (isCreated())
			startPreview();
	}

	public void stopPreview() throws NoCameraAvailableException
	{
		mPreviewWanted = false;
		if (sCamera != null)
			sCamera.stopPreview();
	}

	private synchronized void startPreview() throws NoCameraAvailableException
	{
		Camera camera = camera();
		try
		{
			// Stopped first because the preview size may be changed only while the preview is not
			// running.
			camera.stopPreview();
			camera.setDisplayOrientation(mRotation);
			if (mPreviewWidth != 0 && mPreviewHeight != 0)
			{
				// The camera's sizes are landscape; a view turned by 90 or 270 degrees has them swapped.
				Camera.Parameters params = camera.getParameters();
				// For a rotation of 90 and a 480 by 640 view, the size set is 640 by 480.
				if (mRotation % 180 == 0)
					params.setPreviewSize(mPreviewWidth, mPreviewHeight);
				else
					params.setPreviewSize(mPreviewHeight, mPreviewWidth);
				camera.setParameters(params);
			}
			camera.setPreviewDisplay(getHolder());
			camera.startPreview();
		}
		catch (IOException | RuntimeException e)
		{
			// Any setup failure is reported as no camera being available.
			throw new NoCameraAvailableException();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder)
	{
		super.surfaceCreated(surfaceHolder);
		if (mPreviewWanted)
		{
			try
			{
				startPreview();
			}
			catch (NoCameraAvailableException e)
			{
				// Failures are only printed, because this callback cannot throw the checked
				// exception.
				e.printStackTrace();
			}
		}
	}
}
