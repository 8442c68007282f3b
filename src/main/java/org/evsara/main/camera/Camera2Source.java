/*
 * Feeds camera frames to a vision detector through the camera2 API. The builder sets facing, focus
 * and flash on one instance. start finds the first camera of that facing, and open picks a frame
 * size and rotation, starts a background HandlerThread and opens the camera asynchronously. Once
 * the device and then the capture session are ready, a repeating preview request fills both the
 * preview surface and an ImageReader, whose listener converts each image to NV21 and passes it to
 * the detector. All camera callbacks and frame work run on that one thread, which stop drains
 * before it closes the session, device and reader.
 */
package org.evsara.main.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.evsara.base.AcvCommonAndroid;
import org.evsara.base.AcvLogUtils;

/**
 * Runs the camera through the camera2 API: shows the preview and hands each frame, as NV21, to
 * the detector on a background thread.
 */
public class Camera2Source {
    /**
     * Also used as the name of the background thread.
     */
    private static final String TAG = "Camera2Source";
    /**
     * Facing 0 is the back camera; any other value is the front one.
     */
    public static final int CAMERA_FACING_BACK = 0;

    private final Context mContext;
    private final Detector<?> mDetector;
    private int mFacing = CAMERA_FACING_BACK;
    private int mFocusMode = CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
    private int mFlashMode = CaptureRequest.CONTROL_AE_MODE_ON;
    /**
     * Null until open runs, so getPreviewSize returns null before start.
     */
    private Size mPreviewSize;
    /**
     * A Frame rotation from frameRotation, set on every frame sent to the detector.
     */
    private int mRotation;
    /**
     * Created in open and cleared in stop; a null thread marks the source as stopped.
     */
    private HandlerThread mThread;
    private Handler mHandler;
    private ImageReader mReader;
    private CameraDevice mDevice;
    private CameraCaptureSession mSession;

    private Camera2Source(Context context, Detector<?> detector) {
        mContext = context;
        mDetector = detector;
    }

    public static class Builder {
        /**
         * Setters change this one instance, and build returns the same object each time, so a
         * setter called after build still changes the source that was built.
         */
        private final Camera2Source mSource;

        public Builder(Context context, Detector<?> detector) {
            mSource = new Camera2Source(context, detector);
        }

        /**
         * A CaptureRequest.CONTROL_AF_MODE_* value: 4 is continuous-picture autofocus.
         */
        public Builder setFocusMode(int focusMode) {
            mSource.mFocusMode = focusMode;
            return this;
        }

        /**
         * A CaptureRequest.CONTROL_AE_MODE_* value: 2 is auto flash.
         */
        public Builder setFlashMode(int flashMode) {
            mSource.mFlashMode = flashMode;
            return this;
        }

        public Builder setFacing(int facing) {
            mSource.mFacing = facing;
            return this;
        }

        public Camera2Source build() {
            return mSource;
        }
    }

    /**
     * Opens the camera of the chosen facing and starts the preview on the holder's surface.
     */
    public void start(SurfaceHolder holder) throws IOException {
        CameraManager manager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
        // Any facing other than 0 maps to the front lens.
        int lensFacing = mFacing == CAMERA_FACING_BACK
                ? CameraCharacteristics.LENS_FACING_BACK : CameraCharacteristics.LENS_FACING_FRONT;
        try {
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                // The first camera whose lens matches is opened; later cameras with that facing
                // are never examined.
                if (characteristics.get(CameraCharacteristics.LENS_FACING) == lensFacing) {
                    open(manager, id, characteristics, holder.getSurface());
                    return;
                }
            }
        } catch (CameraAccessException e) {
            // Wraps access errors, so callers handle a single exception type.
            throw new IOException(e);
        }
        // Reached when no camera id matched, including a device that lists no cameras.
        throw new IOException("No camera with facing " + mFacing);
    }

    private void open(CameraManager manager, String id, CameraCharacteristics characteristics, final Surface preview)
            throws CameraAccessException {
        // The sizes the camera can stream in YUV_420_888, the same format the reader below
        // requests.
        mPreviewSize = chooseSize(mContext, characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                .getOutputSizes(ImageFormat.YUV_420_888));
        mRotation = frameRotation(mContext, mFacing == CAMERA_FACING_BACK,
                characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION));
        mThread = new HandlerThread(TAG);
        mThread.start();
        // Every camera callback and the frame listener below are posted here, so they run one at a
        // time off the main thread.
        mHandler = new Handler(mThread.getLooper());
        // Two images at most: while the detector works on one, acquireLatestImage drops the older
        // frames that came meanwhile.
        mReader = ImageReader.newInstance(mPreviewSize.getWidth(), mPreviewSize.getHeight(), ImageFormat.YUV_420_888, 2);
        mReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                detect(reader);
            }
        }, mHandler);
        // Opening is asynchronous: start returns before onOpened, so mDevice and mSession stay
        // null until the callbacks run.
        manager.openCamera(id, new CameraDevice.StateCallback() {
            @Override
            public void onOpened(CameraDevice device) {
                mDevice = device;
                try {
                    // The session must list both surfaces up front, because a request can only
                    // target surfaces of its own session.
                    device.createCaptureSession(Arrays.asList(preview, mReader.getSurface()), new SessionCallback(preview), mHandler);
                } catch (CameraAccessException e) {
                    AcvLogUtils.e(TAG, e);
                }
            }

            @Override
            public void onDisconnected(CameraDevice device) {
                // Only the device is closed here; the thread and reader stay until stop.
                device.close();
            }

            @Override
            public void onError(CameraDevice device, int error) {
                device.close();
            }
        }, mHandler);
    }

    /**
     * Repeats a preview request to the preview and the reader, with the focus and flash modes.
     */
    private class SessionCallback extends CameraCaptureSession.StateCallback {
        private final Surface mPreview;

        SessionCallback(Surface preview) {
            mPreview = preview;
        }

        @Override
        public void onConfigured(CameraCaptureSession session) {
            // Kept so that stop can close it.
            mSession = session;
            try {
                CaptureRequest.Builder request = mDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                request.addTarget(mPreview);
                // With both targets, every preview frame also reaches the reader and so the
                // detector.
                request.addTarget(mReader.getSurface());
                request.set(CaptureRequest.CONTROL_AF_MODE, mFocusMode);
                request.set(CaptureRequest.CONTROL_AE_MODE, mFlashMode);
                // No capture callback is given, so frames arrive only through the reader's
                // listener.
                session.setRepeatingRequest(request.build(), null, mHandler);
            } catch (CameraAccessException e) {
                AcvLogUtils.e(TAG, e);
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            // Only logged: the preview and detection do not start, and start has already returned
            // without error.
            AcvLogUtils.e(TAG, "The capture session could not be configured");
        }
    }

    private void detect(ImageReader reader) {
        // Takes the newest frame and discards any older one still queued; null when none is ready.
        Image image = reader.acquireLatestImage();
        if (image == null) {
            return;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        // NV21: the Y plane, then V and U interleaved at half resolution.
        byte[] nv21 = new byte[width * height * 3 / 2];
        Image.Plane[] planes = image.getPlanes();
        copyPlane(planes[0], width, height, nv21, 0, 1);
        // For 640x480, Y fills bytes 0 to 307199, V (plane 2) goes to even offsets from 307200 and
        // U (plane 1) to odd offsets from 307201, 320x240 samples each, ending at 460799 in the
        // 460800-byte array.
        copyPlane(planes[2], width / 2, height / 2, nv21, width * height, 2);
        copyPlane(planes[1], width / 2, height / 2, nv21, width * height + 1, 2);
        // Closed before the detector runs, since the bytes are already copied; this frees the
        // reader's slot for the next frame.
        image.close();
        mDetector.receiveFrame(new Frame.Builder()
                .setImageData(ByteBuffer.wrap(nv21), width, height, ImageFormat.NV21)
                .setRotation(mRotation)
                .build());
    }

    private static void copyPlane(Image.Plane plane, int width, int height, byte[] out, int offset, int step) {
        ByteBuffer buffer = plane.getBuffer();
        // The row stride can exceed the width because of padding, and the pixel stride is the gap
        // between samples in a row; indexing with both skips those gaps.
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // Absolute get leaves the buffer position unchanged, and a step of 2 leaves every
                // other output byte for the other chroma plane.
                out[offset + (row * width + col) * step] = buffer.get(row * rowStride + col * pixelStride);
            }
        }
    }

    /**
     * Size of the frames, as the sensor gives them.
     */
    public Size getPreviewSize() {
        return mPreviewSize;
    }

    /**
     * Waits for the frame in work, then closes the session, the camera and the reader.
     */
    public void stop() {
        // A second stop, or a stop before start, does nothing.
        if (mThread == null) {
            return;
        }
        // quitSafely lets frames already queued finish, and join waits for them, so no detect call
        // reads the reader after it is closed below.
        mThread.quitSafely();
        try {
            mThread.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag and goes on closing without waiting any further.
            Thread.currentThread().interrupt();
        }
        mThread = null;
        if (mSession != null) {
            mSession.close();
        }
        if (mDevice != null) {
            mDevice.close();
        }
        // Needs no null check, because a started thread means open has already created the reader.
        mReader.close();
        mSession = null;
        mDevice = null;
        mReader = null;
    }

    /**
     * Stops the camera and releases the detector.
     */
    public void release() {
        stop();
        // Stops first, so no frame reaches the detector after it is released.
        mDetector.release();
    }

    /**
     * The smallest size whose both sides hold the scan band that BarcodeActivity crops (up to
     * 160 dp from the frame's edge), or the largest when none does.
     */
    static Size chooseSize(Context context, Size[] sizes) {
        // At density 2.0 this is 320 px. From 1920x1080, 640x480 and 320x240, the result is
        // 640x480, the smallest with both sides at least 320, while 320x240 falls short. sizes
        // must not be empty, because sizes[0] is read first.
        int minSide = (int) AcvCommonAndroid.convertDpToPixel(160, context);
        Size fit = null;
        Size largest = sizes[0];
        for (Size size : sizes) {
            // Sizes are compared by pixel count; when areas are equal, the earlier size is kept.
            int area = size.getWidth() * size.getHeight();
            if (area > largest.getWidth() * largest.getHeight()) {
                largest = size;
            }
            if (Math.min(size.getWidth(), size.getHeight()) >= minSide
                    && (fit == null || area < fit.getWidth() * fit.getHeight())) {
                fit = size;
            }
        }
        return fit != null ? fit : largest;
    }

    /**
     * The Frame rotation (Frame.ROTATION_0 to ROTATION_270) that turns the sensor's image upright
     * on the display.
     */
    static int frameRotation(Context context, boolean back, int sensorOrientation) {
        // Display rotation 0 to 3 becomes 0, 90, 180 or 270 degrees.
        int degrees = 90 * ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        // Back camera: sensor 90 with the display at 90 gives 90 - 90 + 360 = 360, so 0. Front
        // camera: sensor 270 with the display at 0 gives 270, so 3. Adding 360 keeps the back case
        // from going negative.
        int angle = back ? sensorOrientation - degrees + 360 : sensorOrientation + degrees;
        // The angle lies between 0 and 630, so % 360 and then / 90 always give 0 to 3.
        return angle % 360 / 90;
    }
}
