package org.evsara.main.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Size;
import android.view.SurfaceHolder;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs the camera through the legacy android.hardware.Camera API: shows the preview and hands the
 * NV21 preview frames to the detector on a background thread, dropping those that come while one
 * is in work.
 */
@SuppressWarnings("deprecation")
public class CameraSource {
    private final Context mContext;
    private final Detector<?> mDetector;
    /**
     * One worker and mBusy keep at most one frame in work.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final AtomicBoolean mBusy = new AtomicBoolean();
    private int mFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private String mFocusMode;
    private String mFlashMode;
    private Camera mCamera;
    private Size mPreviewSize;
    private int mRotation;

    private CameraSource(Context context, Detector<?> detector) {
        mContext = context;
        mDetector = detector;
    }

    public static class Builder {
        private final CameraSource mSource;

        public Builder(Context context, Detector<?> detector) {
            mSource = new CameraSource(context, detector);
        }

        /**
         * A Camera.CameraInfo facing: 0 is the back camera.
         */
        public Builder setFacing(int facing) {
            mSource.mFacing = facing;
            return this;
        }

        /**
         * A Camera.Parameters focus mode, set where the camera supports it; null keeps the default.
         */
        public Builder setFocusMode(String focusMode) {
            mSource.mFocusMode = focusMode;
            return this;
        }

        /**
         * A Camera.Parameters flash mode, set where the camera supports it; null keeps the default.
         */
        public Builder setFlashMode(String flashMode) {
            mSource.mFlashMode = flashMode;
            return this;
        }

        public CameraSource build() {
            return mSource;
        }
    }

    /**
     * Opens the camera of the chosen facing and starts the preview on the holder's surface.
     */
    public void start(SurfaceHolder holder) throws IOException {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The first camera with the facing wins.
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == mFacing) {
                open(id, info, holder);
                return;
            }
        }
        throw new IOException("No camera with facing " + mFacing);
    }

    private void open(int id, Camera.CameraInfo info, SurfaceHolder holder) throws IOException {
        mCamera = Camera.open(id);
        Camera.Parameters parameters = mCamera.getParameters();
        List<Camera.Size> supported = parameters.getSupportedPreviewSizes();
        Size[] sizes = new Size[supported.size()];
        for (int i = 0; i < sizes.length; i++) {
            sizes[i] = new Size(supported.get(i).width, supported.get(i).height);
        }
        mPreviewSize = Camera2Source.chooseSize(mContext, sizes);
        // Taken from the supported sizes, so setParameters accepts it.
        parameters.setPreviewSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
        parameters.setPreviewFormat(ImageFormat.NV21);
        if (supports(parameters.getSupportedFocusModes(), mFocusMode)) {
            parameters.setFocusMode(mFocusMode);
        }
        if (supports(parameters.getSupportedFlashModes(), mFlashMode)) {
            parameters.setFlashMode(mFlashMode);
        }
        mCamera.setParameters(parameters);
        boolean back = info.facing == Camera.CameraInfo.CAMERA_FACING_BACK;
        // The display angle derives from this, e.g. mRotation 1 gives 90 on the back camera and
        // 270 on the front.
        mRotation = Camera2Source.frameRotation(mContext, back, info.orientation);
        // The front camera's preview is mirrored, so it turns the other way.
        mCamera.setDisplayOrientation(back ? mRotation * 90 : (360 - mRotation * 90) % 360);
        // Frames keep the size set at open.
        final int width = mPreviewSize.getWidth();
        final int height = mPreviewSize.getHeight();
        mCamera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(final byte[] data, Camera camera) {
                // A frame that comes while one is in work is dropped.
                if (!mBusy.compareAndSet(false, true)) {
                    return;
                }
                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mDetector.receiveFrame(new Frame.Builder()
                                    .setImageData(ByteBuffer.wrap(data), width, height, ImageFormat.NV21)
                                    .setRotation(mRotation)
                                    .build());
                        } finally {
                            // In finally so an exception in the detector doesn't block every later
                            // frame.
                            mBusy.set(false);
                        }
                    }
                });
            }
        });
        mCamera.setPreviewDisplay(holder);
        mCamera.startPreview();
    }

    /**
     * A null mode or a null list gives false, leaving the camera's default.
     */
    private static boolean supports(List<String> modes, String mode) {
        return mode != null && modes != null && modes.contains(mode);
    }

    /**
     * Size of the frames, as the sensor gives them.
     */
    public Size getPreviewSize() {
        return mPreviewSize;
    }

    public void stop() {
        if (mCamera == null) {
            return;
        }
        // The callback is cleared before stopping so no frame arrives for a released camera.
        mCamera.setPreviewCallback(null);
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
    }

    /**
     * Stops the camera and releases the detector.
     */
    public void release() {
        stop();
        // shutdown takes no new frames and lets the one in work finish, without waiting for it.
        mExecutor.shutdown();
        mDetector.release();
    }
}
