/*
 * Shows a camera preview in a CameraSurfaceView. It chooses a preview size for each camera in
 * landscape and in portrait, works out each camera's default screen orientation, and recomputes
 * the display rotation as the device turns. Results are cached in lists indexed by camera number.
 * Each lookup opens the camera briefly through CameraSurfaceView.takeCamera and closes it with
 * releaseCamera. setParameters only acts once a camera is chosen, its sizes are computed, a
 * current view is set and start has run. So the order is setVideoPreview, setCurrentPreview,
 * chooseCamera, setupCameraPreview for that camera, then start.
 */
package com.dorvira.android.media;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.MediaRecorder;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.dorvira.android.model.DorviRaLog;
import com.dorvira.android.model.media.interfaces.DorviRaCameraPreview;
import com.dorvira.android.model.media.interfaces.DorviRaPreview;
import com.dorvira.android.model.view.CameraSurfaceView;
import com.dorvira.android.model.view.NoCameraAvailableException;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AndroidCameraPreview extends AndroidPreview implements DorviRaCameraPreview {


    /**
     * The registered video view, which is the only view setCurrentPreview will accept.
     * mCurrentView is the view that is actually shown and configured.
     */
    @Nullable                   private CameraSurfaceView mVideoView = null;
    @Nullable                   private CameraSurfaceView mCurrentView = null;

    /**
     * Each list has one slot per camera, created in the constructor. A width of 0 means the sizes
     * for that camera have not been computed yet, and both setupCameraPreview and setParameters
     * test this.
     */
    private final List<Integer> mPreferredWidthLandscape = new ArrayList<>();
    private final List<Integer> mPreferredHeightLandscape = new ArrayList<>();
    private final List<Integer> mPreferredWidthPortrait = new ArrayList<>();
    private final List<Integer> mPreferredHeightPortrait = new ArrayList<>();
    private final float         mDesiredRatioLandscape = 0.0f;
    private final float         mDesiredRatioPortrait = 0.0f;
    /**
     * -1 means the camera has not been resolved yet. Otherwise the entry holds an
     * ActivityInfo.SCREEN_ORIENTATION_* constant.
     */
    private final List<Integer> mDefaultCameraOrientation = new ArrayList<>();
    /**
     * Last angle in degrees that triggered setParameters. setPreviewVisible seeds it from the
     * display rotation, and setParameters may snap it to a right angle.
     */
    private int                 mReportedRotation;

    /**
     * Starts as true, so setParameters does nothing until start has run.
     */
    private boolean             mStopped = true;
    private int                 mCurrentCamera = NO_CAMERA;

    @NotNull private final OrientationEventListener mOrientationEventListener;

    public AndroidCameraPreview(DorviRaPreview.Listener listener, final Activity activity) {
        super(listener, activity);
        mOrientationEventListener
                = new OrientationEventListener(mActivity, SensorManager.SENSOR_DELAY_GAME) {
            @Override
            public void onOrientationChanged(int newRotation) {
                // Dead band of 5 degrees. With 90 reported, a new reading of 94 is ignored but 96
                // is accepted and reapplied. Readings outside setParameters' bands make it return
                // without changing the view.
                if (mReportedRotation < newRotation - 5 ||
                        mReportedRotation > newRotation + 5) {
                    mReportedRotation = newRotation;
                    try {
                        setParameters();
                    } catch (NoCameraAvailableException exception) {
                        exception.printStackTrace();
                    }
                }
            }
        };
        // Fills one slot per camera so the index-based get, remove and add calls elsewhere address
        // existing entries.
        for (int index = 0; index < CameraSurfaceView.cameraCount(); index++) {
            mDefaultCameraOrientation.add(-1);
            mPreferredWidthLandscape.add(0);
            mPreferredHeightLandscape.add(0);
            mPreferredWidthPortrait.add(0);
            mPreferredHeightPortrait.add(0);
        }
    }

    @Override
    public synchronized void setupCameraPreview(int camera, int parentWidth,
                                                int parentHeight) throws NoCameraAvailableException {
            // Opens the camera to read its supported sizes. It is released again before
            // cameraOrientation, which opens the camera itself.
            CameraSurfaceView.takeCamera(camera);

            // Sizes are computed only on the first call for each camera. Later calls reuse the
            // cached values, even if the parent size is different.
            if (mPreferredWidthLandscape.get(camera) == 0) {
                int preferredWidthLandscape = 0;
                int preferredHeightLandscape = 0;
                int preferredWidthPortrait = 0;
                int preferredHeightPortrait = 0;

                // The portrait bounds are the given size swapped. The landscape bounds are swapped
                // only in portrait configuration, so in portrait both bound pairs are
                // (parentHeight, parentWidth). Example: portrait, parent 1080x1920, both bounds
                // are 1920x1080.
                int parentWidthLandscape = parentWidth;
                int parentHeightLandscape = parentHeight;
                int parentWidthPortrait = parentHeight;
                int parentHeightPortrait = parentWidth;

                if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    parentWidthLandscape = parentHeight;
                    parentHeightLandscape = parentWidth;
                }

                Camera.Parameters params = CameraSurfaceView.getCameraParameters();

                params.getPreviewSize();

                List<Camera.Size> previewSizes = params.getSupportedPreviewSizes();

                DorviRaLog.log (1, 8,
                        "DorviRa SDK", "Parent width : " + parentWidthLandscape +
                                ", height :" + parentHeightLandscape);

                float ratio = mDesiredRatioLandscape;

                DorviRaLog.log (1, 8,
                        "DorviRa SDK", "Landscape preview ratio : " + ratio);

                // Keeps a size only if it fits the bounds and is at least as wide and as tall as
                // the best so far, so the result depends on list order. Example: bounds 1920x1080
                // and sizes 1280x720, 1920x1080, 640x480 gives 1920x1080, and 640x480 is rejected
                // as too small.
                for (Camera.Size currentSize : previewSizes) {
                    if (currentSize.width > parentWidthLandscape) {
                        DorviRaLog.log (1, 8,
                                "DorviRa SDK", "Preview width : " + currentSize.width + " is too big!");
                        continue;
                    }
                    if (currentSize.height > parentHeightLandscape) {
                        DorviRaLog.log (1, 8,
                                "DorviRa SDK", "Preview height : " + currentSize.height + " is too big!");
                        continue;
                    }
                    if (currentSize.width < preferredWidthLandscape) {
                        DorviRaLog.log (1, 8,
                                "DorviRa SDK", "Preview width : " + currentSize.width + " is too small!");
                        continue;
                    }
                    if (currentSize.height < preferredHeightLandscape) {
                        DorviRaLog.log (1, 8,
                                "DorviRa SDK", "Preview height : " + currentSize.height + " is too small!");
                        continue;
                    }
                    preferredWidthLandscape = currentSize.width;
                    preferredHeightLandscape = currentSize.height;
                    DorviRaLog.log (1, 8,
                            "DorviRa SDK", "Landscape width : " + preferredWidthLandscape +
                                    ", height : " + preferredHeightLandscape);
                }
                // No supported size fit, so the bounds themselves are used.
                if (preferredWidthLandscape == 0 || preferredHeightLandscape == 0) {
                    preferredWidthLandscape = parentWidthLandscape;
                    preferredHeightLandscape = parentHeightLandscape;
                }
                // Removing and then adding at the same index replaces that camera's entry.
                mPreferredWidthLandscape.remove(camera);
                mPreferredWidthLandscape.add(camera, preferredWidthLandscape);
                mPreferredHeightLandscape.remove(camera);
                mPreferredHeightLandscape.add(camera, preferredHeightLandscape);

                ratio = mDesiredRatioPortrait;

                DorviRaLog.log (1, 8,
                        "DorviRa SDK", "Preview ratio : " + ratio);

                // The stored portrait size is the camera size turned sideways: width takes the
                // camera height and height takes the camera width. Example: bounds 1920x1080 and
                // camera size 1280x720 stores 720x1280. The growth checks compare against these
                // swapped values.
                for (Camera.Size currentSize : previewSizes) {
                    if (currentSize.width > parentWidthPortrait) {
                        DorviRaLog.log (1, 8,
                                "DorviRa SDK", "Preview height : " + currentSize.width + " is too big!");
                        continue;
                    }
                    if (currentSize.height > parentHeightPortrait) {
                        DorviRaLog.log (1, 8,
                                "DorviRa SDK", "Preview width : " + currentSize.height + " is too big!");
                        continue;
                    }
                    if (currentSize.height < preferredWidthPortrait) {
                        DorviRaLog.log (1, 8,
                                "DorviRa SDK", "Preview width : " + currentSize.width + " is too small!");
                        continue;
                    }
                    if (currentSize.width < preferredHeightPortrait) {
                        DorviRaLog.log (1, 8,
                                "DorviRa SDK", "Preview height : " + currentSize.height + " is too small!");
                        continue;
                    }
                    preferredWidthPortrait = currentSize.height;
                    preferredHeightPortrait = currentSize.width;
                    DorviRaLog.log (1, 8,
                            "DorviRa SDK", "Portrait width : " + preferredWidthPortrait +
                                    ", height : " + preferredHeightPortrait);
                }
                // No size fit, so the portrait bounds are used.
                if (preferredWidthPortrait == 0 || preferredHeightPortrait == 0) {
                    preferredWidthPortrait = parentWidthPortrait;
                    preferredHeightPortrait = parentHeightPortrait;
                }

                mPreferredWidthPortrait.remove(camera);
                mPreferredWidthPortrait.add(camera, preferredWidthPortrait);
                mPreferredHeightPortrait.remove(camera);
                mPreferredHeightPortrait.add(camera, preferredHeightPortrait);
            }
            CameraSurfaceView.releaseCamera();

            // Called for its side effect of resolving and caching the default orientation. The
            // returned value is discarded.
            cameraOrientation(camera);
    }

    @Override
    public synchronized int cameraOrientation(int camera) throws NoCameraAvailableException {
        if (camera != NO_CAMERA) {
            if (mDefaultCameraOrientation.get(camera) == -1) {

                CameraSurfaceView.takeCamera(camera);
                // CameraInfo.orientation is the sensor mounting angle, one of 0, 90, 180 or 270.
                Camera.CameraInfo info = CameraSurfaceView.cameraInfo();
                DorviRaLog.log(1, 4,
                        "DorviRa SDK",
                        "Camera orientation is " + info.orientation);

                Configuration config = mActivity.getResources().getConfiguration();
                WindowManager winManager = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
                int rotation = winManager.getDefaultDisplay().getRotation();

                // Search for the natural position of the device.
                int deviceDefaultOrientation = 0;
                // 1 means the device is naturally portrait and 0 naturally landscape. Example:
                // portrait configuration at ROTATION_0 gives 1, and landscape configuration at
                // ROTATION_90 also gives 1, because the device has been turned.
                switch (config.orientation) {
                    case Configuration.ORIENTATION_PORTRAIT:
                        switch (rotation) {
                            case Surface.ROTATION_0:
                            case Surface.ROTATION_180:
                                deviceDefaultOrientation = 1;
                                break;
                            case Surface.ROTATION_90:
                            case Surface.ROTATION_270:
                                deviceDefaultOrientation = 0;
                                break;
                        }
                        break;
                    case Configuration.ORIENTATION_LANDSCAPE:
                        switch (rotation) {
                            case Surface.ROTATION_0:
                            case Surface.ROTATION_180:
                                deviceDefaultOrientation = 0;
                                break;
                            case Surface.ROTATION_90:
                            case Surface.ROTATION_270:
                                deviceDefaultOrientation = 1;
                                break;
                        }
                        break;
                }

                // Removes the -1 placeholder. One of the branches below inserts the resolved value
                // back at the same index.
                mDefaultCameraOrientation.remove(camera);
                // The front camera uses a mirrored table. On a natural-landscape device, a
                // mounting angle of 90 gives REVERSE_PORTRAIT for the front camera but PORTRAIT for
                // the back one.
                if (camera == frontFacingCamera()) {
                    switch (deviceDefaultOrientation) {
                        case 0:
                            switch (info.orientation) {
                                case 0:
                                    mDefaultCameraOrientation.add(camera, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                                    break;
                                case 90:
                                    mDefaultCameraOrientation.add(camera, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                                    break;
                                case 180:
                                    mDefaultCameraOrientation.add(camera, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                                    break;
                                case 270:
                                    mDefaultCameraOrientation.add(camera, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                    break;
                            }
                            break;
                        case 1:
                            switch (info.orientation) {
                                case 0:
                                    mDefaultCameraOrientation.add(camera, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                    break;
                                case 90:
                                    mDefaultCameraOrientation.add(camera, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                                    break;
                                case 180:
                                    mDefaultCameraOrientation.add(camera, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                                    break;
                                case 270:
                                    mDefaultCameraOrientation.add(camera, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                                    break;
                            }
                            break;
                    }
                } else {
                    // Back-camera table. On a natural-portrait device, a mounting angle of 90
                    // gives LANDSCAPE. On a natural-landscape device, the same angle gives
                    // PORTRAIT.
                    switch (deviceDefaultOrientation) {
                        case 0:
                            switch (info.orientation) {
                                case 0:
                                    mDefaultCameraOrientation.add(camera, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                                    break;
                                case 90:
                                    mDefaultCameraOrientation.add(camera, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                    break;
                                case 180:
                                    mDefaultCameraOrientation.add(camera, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                                    break;
                                case 270:
                                    mDefaultCameraOrientation.add(camera, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                                    break;
                            }
                            break;
                        case 1:
                            switch (info.orientation) {
                                case 0:
                                    mDefaultCameraOrientation.add(camera, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                                    break;
                                case 90:
                                    mDefaultCameraOrientation.add(camera, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                                    break;
                                case 180:
                                    mDefaultCameraOrientation.add(camera, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                                    break;
                                case 270:
                                    mDefaultCameraOrientation.add(camera, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                                    break;
                            }
                            break;
                    }
                }
                // Closes the camera that was opened only to read CameraInfo.
                CameraSurfaceView.releaseCamera();
            }
            return mDefaultCameraOrientation.get(camera);
        }
        else {
            return 0;
        }
    }

    @Override
    public synchronized void start() {
        // mStopped is cleared before setPreviewVisible because setParameters returns early while
        // it is set. Nothing is shown until a camera has been chosen.
        super.start();
        mStopped = false;
        if (mCurrentCamera != NO_CAMERA) {
            try {
                setPreviewVisible(true);
                mOrientationEventListener.enable();
            } catch (NoCameraAvailableException exception) {
                exception.printStackTrace();
            }
        }
    }

    @Override
    public synchronized void stop() {
        // Set first, so any setParameters call reached during stop returns without touching the
        // camera.
        mStopped = true;
        super.stop();
        mOrientationEventListener.disable();
        if (mCurrentCamera != NO_CAMERA) {
            try {
                setPreviewVisible(false);
                CameraSurfaceView.releaseCamera();
            } catch (NoCameraAvailableException exception) {
                exception.printStackTrace();
            }
        }
    }

    @Override
    public synchronized void setRecorder(final MediaRecorder recorder) {
        super.setRecorder(recorder);
        // The recorder goes only to the current view, if there is one.
        if (mCurrentView != null)
            mCurrentView.setRecorder(recorder);
    }

    @Override
    public synchronized int nextCamera() {
        int nextCamera = mCurrentCamera;
        if (mCurrentCamera != NO_CAMERA) {
            if (mCurrentCamera == frontFacingCamera()) {
                if (mCurrentCamera + 1 == cameraCount()) {
                    nextCamera = 0;
                }
            } else if (mCurrentCamera + 1 == frontFacingCamera()) {
                nextCamera = NO_CAMERA;
            }
        }
        else nextCamera = frontFacingCamera();
        return nextCamera;
    }

    private synchronized void setPreviewVisible(boolean visible) throws NoCameraAvailableException {
       // The unbraced if guards the whole if/else, so nothing happens when there is no current
       // view.
       if (mCurrentView != null)
        if (visible) {
            mCurrentView.setVisibility(View.VISIBLE);
            // Seeds the angle from the display rotation, so setParameters has a value inside its
            // bands before any sensor event arrives.
            mReportedRotation = 0;
            switch (mActivity.getWindowManager().getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_90:
                    mReportedRotation = 90;
                    break;
                case Surface.ROTATION_180:
                    mReportedRotation = 180;
                    break;
                case Surface.ROTATION_270:
                    mReportedRotation = 270;
                    break;
            }
            setParameters();
        } else {
            mCurrentView.setVisibility(View.INVISIBLE);
            // Hiding also stops the camera preview on the view.
            mCurrentView.stopPreview();
        }
    }

    @Override
    public int cameraCount () {
        // Number of cameras as reported by CameraSurfaceView.
        return CameraSurfaceView.cameraCount();
    }

    @Override
    public int frontFacingCamera () {
        // Index of the front-facing camera as reported by CameraSurfaceView. It is compared
        // against camera numbers throughout this class.
        return CameraSurfaceView.frontFacing();
    }

    @Override
    public void chooseCamera (int camera) {
        // Ignores the camera already chosen and indexes at or above the camera count. A running
        // preview is stopped but not restarted, so the caller must call start again.
        if (camera != mCurrentCamera &&
                camera < cameraCount()) {
            if (!mStopped)
                stop();
            mCurrentCamera = camera;
        }
    }

    @Override
    public synchronized void setCurrentPreview(final CameraSurfaceView view)
            throws NoCameraAvailableException {
        // Only the registered video view can become current, and only when it differs from the
        // current one.
        if (view != null &&
                view == mVideoView &&
                mCurrentView != view) {
            // The new view inherits the old view's visibility. If the old view was visible, the
            // new one is shown and configured; otherwise it is hidden and its preview stopped.
            int currentVisibility = View.INVISIBLE;
            if (mCurrentView != null) {
                currentVisibility = mCurrentView.getVisibility();
                mCurrentView.setVisibility(View.INVISIBLE);
            }
            mCurrentView = view;
            if (currentVisibility == View.VISIBLE) {
                setPreviewVisible(true);
            } else
                setPreviewVisible(false);
        }
    }

    @Override
    public Surface getSurface() {
        // Returns null when there is no current view.
        return mCurrentView !=null ? mCurrentView.getHolder().getSurface() : null;
    }

    @Override
    public void setVideoPreview(final CameraSurfaceView view) {
        // Registers the view that setCurrentPreview will accept. It does not make that view
        // current.
        mVideoView = view;
    }

    private synchronized void setParameters() throws NoCameraAvailableException {
        // Requires a chosen camera, computed sizes, a current view and a started preview;
        // otherwise the call does nothing.
        if (mCurrentCamera != NO_CAMERA &&
                mPreferredWidthLandscape.get(mCurrentCamera) != 0 &&
                mCurrentView != null &&
                !mStopped) {
            CameraSurfaceView.takeCamera(mCurrentCamera);
            Camera.CameraInfo info = CameraSurfaceView.cameraInfo();
            int degrees;
            // Snaps the sensor angle to a right angle within 5 degrees (356 to 4 counts as 0). Any
            // other angle returns before the view is changed.
            switch (mReportedRotation) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 356:
                case 357:
                case 358:
                case 359:
                    degrees = 0;
                    break;
                case 85:
                case 86:
                case 87:
                case 88:
                case 89:
                case 90:
                case 91:
                case 92:
                case 93:
                case 94:
                case 95:
                    degrees = 90;
                    break;
                case 175:
                case 176:
                case 177:
                case 178:
                case 179:
                case 180:
                case 181:
                case 182:
                case 183:
                case 184:
                case 185:
                    degrees = 180;
                    break;
                case 265:
                case 266:
                case 267:
                case 268:
                case 269:
                case 270:
                case 271:
                case 272:
                case 273:
                case 274:
                case 275:
                    degrees = 270;
                    break;
                default:
                    return;

            }
            int rotationDegrees;
            // The front camera subtracts its mounting angle and the back camera adds it. Examples:
            // back camera mounted at 90 with degrees 270 gives (270+90+360)%360 = 0; front camera
            // mounted at 270 with degrees 90 gives 180.
            if (mCurrentCamera == frontFacingCamera())
                rotationDegrees = (degrees - info.orientation + 360) % 360;
            else
                rotationDegrees = (degrees + info.orientation + 360) % 360;
            int preferredWidth = 0;
            int preferredHeight = 0;
            // Cached sizes are passed only when the current view is the video view; otherwise
            // width and height stay 0.
            switch (mActivity.getResources().getConfiguration().orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    if (mCurrentView == mVideoView) {
                        preferredWidth = mPreferredWidthPortrait.get(mCurrentCamera);
                        preferredHeight = mPreferredHeightPortrait.get(mCurrentCamera);
                    }
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    if (mCurrentView == mVideoView) {
                        preferredWidth = mPreferredWidthLandscape.get(mCurrentCamera);
                        preferredHeight = mPreferredHeightLandscape.get(mCurrentCamera);
                    }
            }

            mCurrentView.setParameters(rotationDegrees, preferredWidth, preferredHeight);
            // When the result is 0 and the default orientation is resolved, the stored angle snaps
            // to the band centre, for example 272 becomes 270. The next dead-band check then
            // measures from that centre.
            if (mCurrentCamera != NO_CAMERA &&
                    mDefaultCameraOrientation.get(mCurrentCamera) != -1 &&
                    rotationDegrees == 0) {
                mReportedRotation = degrees;
            }
        }
    }
}
