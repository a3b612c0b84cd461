/*
 * Contract for a camera-backed preview. Callers choose a camera by index, query the camera count,
 * the front-facing camera and each camera's orientation, and set up the preview surface at a given
 * size. Several of these calls throw NoCameraAvailableException.
 */
package com.dorvira.android.model.media.interfaces;

import android.view.Surface;

import com.dorvira.android.model.view.CameraSurfaceView;
import com.dorvira.android.model.view.NoCameraAvailableException;

public interface DorviRaCameraPreview extends DorviRaPreview {

    /**
     * The value -1 is reserved as the camera index meaning no camera.
     */
    int NO_CAMERA = -1;

    void chooseCamera(int cameraIndex);
    void setCurrentPreview(CameraSurfaceView surfaceView) throws NoCameraAvailableException;
    int cameraCount();
    int frontFacingCamera();
    int cameraOrientation(int camera) throws NoCameraAvailableException;
    void setVideoPreview(CameraSurfaceView videoPreview);
    Surface getSurface();
    void setupCameraPreview(int camera, int width, int height) throws NoCameraAvailableException;
    int nextCamera();
}
