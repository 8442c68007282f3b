/*
 * Hosts the camera preview surface and starts one of two camera sources, camera2 or legacy, once a
 * start has been requested and the surface exists, in whichever order those happen. After
 * starting, it gives the overlay the frame size as shown upright and clears old graphics. stop and
 * release act on both sources, and switching to a different source releases the old one.
 */
package org.evsara.main.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

import org.evsara.base.AcvLogUtils;

/**
 * Shows the camera preview on a SurfaceView, with the graphic overlay that the layout puts over it.
 * A camera source starts once the surface exists.
 */
public class CameraSourcePreview extends ViewGroup {
    private static final String TAG = "CameraSourcePreview";
    private final SurfaceView mSurfaceView;
    /**
     * Set by a start request and cleared once startIfReady runs or stop is called; with
     * mSurfaceAvailable, it defers a start made before the surface exists until surfaceCreated.
     */
    private boolean mStartRequested;
    private boolean mSurfaceAvailable;
    private Camera2Source mCamera2Source;
    private CameraSource mCameraSource;
    private GraphicOverlay mOverlay;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSurfaceView = new SurfaceView(context);
        mSurfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(mSurfaceView);
    }

    public void start(Camera2Source camera2Source, GraphicOverlay overlay) throws IOException {
        // A different source releases whichever source is held, of either kind; passing the same
        // source only restarts it.
        if (camera2Source != mCamera2Source) {
            release();
        }
        mCamera2Source = camera2Source;
        requestStart(overlay);
    }

    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException {
        // Releasing also clears mCamera2Source, so startIfReady then takes the legacy branch.
        if (cameraSource != mCameraSource) {
            release();
        }
        mCameraSource = cameraSource;
        requestStart(overlay);
    }

    private void requestStart(GraphicOverlay overlay) throws IOException {
        // Stops a running source before it starts again on the same surface.
        stop();
        mOverlay = overlay;
        mStartRequested = true;
        startIfReady();
    }

    private void startIfReady() throws IOException {
        if (!mStartRequested || !mSurfaceAvailable) {
            return;
        }
        // Cleared before starting, so a start that throws is not retried on the next
        // surfaceCreated.
        mStartRequested = false;
        Size size;
        // The camera2 source wins when both are set; the legacy one is used otherwise.
        if (mCamera2Source != null) {
            mCamera2Source.start(mSurfaceView.getHolder());
            size = mCamera2Source.getPreviewSize();
        } else {
            mCameraSource.start(mSurfaceView.getHolder());
            size = mCameraSource.getPreviewSize();
        }
        // The sensor gives landscape frames, which show turned on a portrait screen.
        boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // For example, a 640x480 frame in portrait sets the overlay to 480 wide and 640 high.
        mOverlay.setCameraInfo(portrait ? size.getHeight() : size.getWidth(), portrait ? size.getWidth() : size.getHeight());
        // Drops graphics left over from an earlier run.
        mOverlay.clear();
    }

    public void stop() {
        mStartRequested = false;
        if (mCamera2Source != null) {
            mCamera2Source.stop();
        }
        if (mCameraSource != null) {
            mCameraSource.stop();
        }
    }

    public void release() {
        if (mCamera2Source != null) {
            mCamera2Source.release();
        }
        if (mCameraSource != null) {
            mCameraSource.release();
        }
        mCamera2Source = null;
        mCameraSource = null;
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            mSurfaceAvailable = true;
            try {
                startIfReady();
            } catch (IOException e) {
                // The callback cannot throw, so a failed start is only logged.
                AcvLogUtils.e(TAG, e);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Only marks the surface as gone; a source already running is not stopped here, and
            // the next start waits for surfaceCreated.
            mSurfaceAvailable = false;
        }
    }

    /**
     * Every child, the surface and the overlay, fills the view.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            // Layout coordinates are relative to this view, hence the origin 0,0 and a size of
            // right - left by bottom - top.
            getChildAt(i).layout(0, 0, right - left, bottom - top);
        }
    }
}
