package org.evsara.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.camera2.CaptureRequest;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.SparseArray;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;

import org.evsara.base.AcvBaseActivity;
import org.evsara.base.AcvCommonAndroid;
import org.evsara.base.AcvLogUtils;
import org.evsara.elements.R;
import org.evsara.main.api.ApiClient;
import org.evsara.main.api.ApiInterface;
import org.evsara.main.camera.BarcodeGraphic;
import org.evsara.main.camera.BarcodeGraphicTracker;
import org.evsara.main.camera.BarcodeTrackerFactory;
import org.evsara.main.camera.Camera2Source;
import org.evsara.main.camera.CameraSource;
import org.evsara.main.camera.CameraSourcePreview;
import org.evsara.main.camera.GraphicOverlay;
import org.evsara.main.model.BarcodeModel;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Scans one barcode, sends it with the last known location to the API, and returns the next URL to
 * the caller as the "nextUrlWebview" extra.
 */
public final class BarcodeActivity extends AcvBaseActivity implements BarcodeGraphicTracker.BarcodeUpdateListener, View.OnClickListener {
    private static final String TAG = "Barcode-reader";

    /**
     * Static and boxed, so it is shared by every instance and is null until the first onCreate. It
     * blocks a second API call while one is pending, and startCameraSource resets it to false.
     */
    public static Boolean isStartPostData;
    private String sBarcodeData;
    private String token;
    private String sBaseUrlApi;

    private CameraSource mCameraSource = null;
    private Camera2Source mCamera2Source = null;
    private CameraSourcePreview mPreview;
    private GraphicOverlay<BarcodeGraphic> mGraphicOverlay;
    private TextView statusCamera;
    /**
     * Forced to true in onCreate, so the legacy CameraSource branches run only if that assignment
     * is removed.
     */
    private boolean useCamera2 = false;
    private Activity ctx;
    private Dialog dialog;
    /**
     * The crop bounds of the scan band in frame pixels. They are set in startCameraSource and read
     * by CustomBarcodeDetector on the detector thread.
     */
    private int topScan;
    private int bottomScan;
    private boolean showDialogPermission = false;
    private LocationManager locationManager;
    private LocationHandler locationHandler = new LocationHandler();
    private Location currentLocation;

    /**
     * Initializes the UI and creates the detector pipeline.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Must be set before the camera source is created below, because createCameraSource picks
        // the camera API from this flag.
        useCamera2 = true;
        setContentView(R.layout.activity_barcode);
        AcvLogUtils.e(TAG, "scan barcode use camera2=" + useCamera2);
        ctx = this;
        mPreview = findViewById(R.id.preview);
        mGraphicOverlay = findViewById(R.id.graphicOverlay);
        statusCamera = findViewById(R.id.statusCamera);
        int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (rc == PackageManager.PERMISSION_GRANTED) {
            // The same call runs again in onResume, so a fresh launch builds the camera source
            // twice.
            createCameraSource(true, false);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestCameraPermission();
            } else {
                showDialogTurnOnPermission(this);
            }
        }

        findViewById(R.id.header_btn_left).setOnClickListener(this);
        sBarcodeData = null;
        // Reset here, not only in startCameraSource, because the static value may still be true
        // from a previous instance.
        isStartPostData = false;
        // get data from PrefManager
        // An empty string is stored when no token was saved. It is passed on to ApiClient
        // unchanged.
        token = PrefManager.getToken(this);
        sBaseUrlApi = PrefManager.getServerApi(this);
        // An unset or blank API URL falls back to the default server, so callApi always has a base
        // URL.
        if (AcvCommonAndroid.isBlank(sBaseUrlApi)) {
            sBaseUrlApi = "https://server.example";
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (rc == PackageManager.PERMISSION_GRANTED) {
            // With camera2 a new source is built on every resume. onPause only stops the preview
            // and does not keep a reusable camera2 source.
            if (useCamera2) {
                createCameraSource(true, false);
            } else {
                startCameraSource();
            }
        }
        //getLocation
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // GPS & Network
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationHandler);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationHandler);
        }
    }

    /**
     * Stops the camera.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mPreview != null) {
            mPreview.stop();
        }
        if (locationManager != null) {
            locationManager.removeUpdates(locationHandler);
        }
    }

    /**
     * Releases the resources associated with the camera source, the associated detector, and the
     * rest of the processing pipeline.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPreview != null) {
            mPreview.release();
        }
    }

    /**
     * Called when a barcode is detected and tracked.
     */
    @Override
    public void onBarcodeDetected(Barcode barcode) {
        // Runs on the detector thread and can fire many times per second. The value is kept only
        // while no call is pending, and the flag check below lets only the first non-blank value
        // start an API call.
        if (!isStartPostData) sBarcodeData = barcode.displayValue;
        AcvLogUtils.e(TAG, "barcode====" + barcode.displayValue);
        if (!AcvCommonAndroid.isBlank(sBarcodeData) && !isStartPostData) {
            isStartPostData = true;
            Thread t = new Thread() {
                public void run() {
                    // The preview and the dialog must be touched on the UI thread, so the work is
                    // posted there.
                    ctx.runOnUiThread(new Runnable() {
                        public void run() {
                            mPreview.stop();
                            // call api
                            callApi();
                        }
                    });
                }
            };
            t.start();
        }
    }

    /**
     * Handle response permission
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // After the dialog has been shown once, later results are ignored so the dialog is not
        // shown again.
        if (showDialogPermission) return;
        if (permissions.length > 0) {
            // Only the first entry is examined, and that is CAMERA in requestCameraPermission. The
            // location result is ignored.
            String permission = permissions[0];
            // A rationale is due, so the user denied the permission without choosing never ask
            // again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showDialogTurnOnPermission(this);
                showDialogPermission = true;
                return;
            }

            int rc = ActivityCompat.checkSelfPermission(this, permission);
            if (rc == PackageManager.PERMISSION_GRANTED) {
                createCameraSource(true, false);
                return;
            }

            // The permission was denied for good, so the user can only turn it on in the app
            // settings.
            showDialogTurnOnPermission(this);
            showDialogPermission = true;
            // do not execute code
            return;

        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_btn_left:
                finish();
                break;
        }
    }

    /**
     * The positive button opens the app settings and the negative button closes the activity.
     * Either way the scanner does not stay open.
     */
    private static void showDialogTurnOnPermission(final Activity context) {
        // show alert
        AcvCommonAndroid.showDialog(context, context.getString(R.string.msg_camera_permission),
                // move setting page
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startInstalledAppDetailsActivity(context);
                    }
                },
                // finish activity
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.finish();
                    }
                });
    }

    private static void startInstalledAppDetailsActivity(final Activity activity) {
        if (activity == null) return;
        final Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.setData(Uri.parse("package:" + activity.getPackageName()));
        // NEW_TASK is used because the settings screen is not meant to return a result. This
        // activity finishes right after it.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        activity.startActivity(i);
        activity.finish();
    }

    /**
     * Requests the camera and fine location permissions.
     */
    private void requestCameraPermission() {
        AcvLogUtils.i(TAG, "Camera permission is not granted. Requesting permission");

        // 6001 is the request code; onRequestPermissionsResult does not check it.
        ActivityCompat.requestPermissions(BarcodeActivity.this, new String[]{Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION},
                6001);
    }

    /**
     * Creates and starts the camera.
     * <p>
     * Suppressing InlinedApi since there is a check that the minimum version is met before using
     * the constant.
     */
    @SuppressLint("InlinedApi")
    private void createCameraSource(boolean autoFocus, boolean useFlash) {

        // Returns silently without permission. The camera is built later from
        // onRequestPermissionsResult or onResume.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        Context context = getApplicationContext();

        // A barcode detector is created to track barcodes.  An associated multi-processor instance
        // is set to receive the barcode detection results, track the barcodes, and maintain
        // graphics for each barcode on screen.  The factory is used by the multi-processor to
        // create a separate tracker instance for each barcode.
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(context).build();
        // Wraps the detector so that only the cropped scan band reaches the barcode detector.
        CustomBarcodeDetector bcDetector = new CustomBarcodeDetector(barcodeDetector);
        BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory(mGraphicOverlay, this);
        bcDetector.setProcessor(
                new MultiProcessor.Builder<>(barcodeFactory).build());

        if (bcDetector.isOperational() == false) {
            // Note: The first time that an app using the barcode or face API is installed on a
            // device, GMS will download a native libraries to the device in order to do detection.
            // Usually this completes before the app is run for the first time.  But if that
            // download has not yet completed, then the above call will not detect any barcodes
            // and/or faces.
            //
            // isOperational() can be used to check if the required native libraries are currently
            // available.  The detectors will automatically become operational once the library
            // downloads complete on device.
            AcvLogUtils.e(TAG, "Detector dependencies are not yet available.");

            // Check for low storage.  If there is low storage, the native library will not be
            // downloaded, so detection will not become operational.
            IntentFilter lowStorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // The broadcast is sticky, so passing a null receiver only checks whether low storage
            // is currently flagged.
            boolean hasLowStorage = registerReceiver(null, lowStorageFilter) != null;

            if (hasLowStorage) {
                AcvCommonAndroid.showDialog(ctx, getString(R.string.low_storage_error),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                isStartPostData = false;
                            }
                        });
                AcvLogUtils.e(TAG, getString(R.string.low_storage_error));
            }
        }

        // Creates the camera source (camera2 or the legacy camera).
        if (useCamera2) {
            mCamera2Source = new Camera2Source.Builder(context, bcDetector)
                    .setFocusMode(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                    .setFlashMode(CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH)
                    .setFacing(Camera2Source.CAMERA_FACING_BACK)
                    .build();
        } else {
            // The autoFocus and useFlash arguments are used only in this legacy branch. The
            // camera2 branch uses fixed values.
            CameraSource.Builder builder = new CameraSource.Builder(getApplicationContext(), bcDetector)
                    .setFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                builder = builder.setFocusMode(
                        autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null);
            }

            mCameraSource = builder
                    .setFlashMode(useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null)
                    .build();
        }
        startCameraSource();
    }

    /**
     * Starts or restarts the camera source, if it exists.  If the camera source doesn't exist yet
     * (e.g., because onResume was called before the camera source was created), this will be called
     * again when the camera source is created.
     */
    private void startCameraSource() throws SecurityException {
        AcvLogUtils.e(TAG, "startCameraSource");
        // check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
        if (code != ConnectionResult.SUCCESS) {
            // The dialog is only shown; startup continues even if Play Services is missing. 7001
            // is the request code.
            Dialog dlg = GoogleApiAvailability.getInstance().getErrorDialog(this, code, 7001);
            dlg.show();
        }

        // For example, with 80dp equal to 240px, topScan is 120 and bottomScan is 480. That gives
        // a 360px band starting 120px from the frame edge.
        topScan = (int) AcvCommonAndroid.convertDpToPixel(80, this) / 2;
        bottomScan = (int) (AcvCommonAndroid.convertDpToPixel(80, this) + AcvCommonAndroid.convertDpToPixel(80, this));

        if (useCamera2) {
            if (mCamera2Source != null) {
                try {
                    mPreview.start(mCamera2Source, mGraphicOverlay);
                } catch (IOException e) {
                    mCamera2Source.release();
                    mCamera2Source = null;
                }
            }
        } else {
            if (mCameraSource != null) {
                try {
                    mPreview.start(mCameraSource, mGraphicOverlay);
                } catch (IOException e) {
                    mCameraSource.release();
                    mCameraSource = null;
                }
            }
        }
        // Re-enables detection on every start, including a restart after an error dialog.
        isStartPostData = false;
    }

    /**
     * Always dismisses the current dialog first, so repeated calls never stack progress dialogs.
     */
    private void showWait(boolean isShow) {

        // main excute
        if (dialog != null) {
            dialog.dismiss();
        }
        // if show
        if (isShow) {

            dialog = new Dialog(ctx);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_progress);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.show();
        }

    }

    /**
     * Sends the scanned barcode (and the location, if known) to the API.
     */
    private void callApi() {
        // The preview has already been stopped, so no new detections arrive while the request is
        // pending.
        showWait(true);
        // call api
        ApiInterface apiService = ApiClient.getClient(sBaseUrlApi, token).create(ApiInterface.class);

        // call api with/without location
        Call<BarcodeModel> call = null;
        if (currentLocation != null) {
            // toPlainString prevents scientific notation. For example, 1.0E-5 is sent as 0.00001.
            String lat = BigDecimal.valueOf(currentLocation.getLatitude()).toPlainString();
            String lng = BigDecimal.valueOf(currentLocation.getLongitude()).toPlainString();
            call = apiService.getBarCode(sBarcodeData, lat, lng);
        } else {
            call = apiService.getBarCode(sBarcodeData, null, null);
        }

        call.enqueue(new Callback<BarcodeModel>() {
            @Override
            public void onResponse(Call<BarcodeModel> call, Response<BarcodeModel> response) {
                try {
                    // hide wait
                    showWait(false);
                    // This fallback URL is returned for any non-2xx response.
                    String url = "https://server.example/webview/barcord";
                    if (response.isSuccessful()) {
                        // convert data
                        url = response.body().getNextUrl();
                    }
                    // set data
                    Intent intent = new Intent();
                    intent.putExtra("nextUrlWebview", url);
                    // The URL is returned with RESULT_CANCELED, so the caller must read the extra
                    // whatever the result code is.
                    setResult(RESULT_CANCELED, intent);
                    // finish Activiy
                    BarcodeActivity.this.finish();
                } catch (Exception ex) {
                    // Pressing OK restarts the camera, and startCameraSource clears
                    // isStartPostData so scanning can resume.
                    AcvCommonAndroid.showDialog(ctx, getString(R.string.error_code_data_return),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (useCamera2) {
                                        createCameraSource(true, false);
                                    } else {
                                        startCameraSource();
                                    }
                                }
                            });
                }

            }

            @Override
            public void onFailure(Call<BarcodeModel> call, Throwable t) {
                // hide wait
                showWait(false);
                AcvCommonAndroid.showDialog(ctx, getString(R.string.error_connectnetwork),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Retry follows the same path as the parse-error case, so the user
                                // can scan again after a network failure.
                                if (useCamera2) {
                                    createCameraSource(true, false);
                                } else {
                                    startCameraSource();
                                }
                            }
                        });
            }

        });
    }

    /*
    * Detector that crops each frame to the scan area before passing it to the delegate detector.
    * */
    class CustomBarcodeDetector extends Detector {
        private Detector mDelegate;

        CustomBarcodeDetector(Detector delegate) {
            mDelegate = delegate;
        }

        /**
         * Crops each frame to the scan band, re-encodes it as a JPEG and then decodes it as a
         * bitmap for the delegate. The crop uses quality 100 to avoid artifacts that would hurt
         * decoding.
         */
        public SparseArray detect(Frame frame) {
            int w = frame.getMetadata().getWidth();
            int h = frame.getMetadata().getHeight();
            // The grayscale buffer is treated as NV21. The crop rectangle must lie inside the w by
            // h frame, or compressToJpeg throws.
            YuvImage yuvImage = new YuvImage(frame.getGrayscaleImageData().array(), ImageFormat.NV21, w, h, null);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // cut bitmap portrait and landscape
            Rect orgRect = new Rect(0, topScan, yuvImage.getWidth(), bottomScan);
            if (frame.getMetadata().getRotation() == Frame.ROTATION_90 || frame.getMetadata().getRotation() == Frame.ROTATION_270) {
                // When the frame is rotated, the band is cut along the x axis, so that it still
                // matches the horizontal band on the portrait screen.
                orgRect = new Rect(topScan, 0, bottomScan, yuvImage.getHeight());
            }

            yuvImage.compressToJpeg(orgRect, 100, byteArrayOutputStream);
            byte[] jpegArray = byteArrayOutputStream.toByteArray();
            Bitmap imageBitmap = BitmapFactory.decodeByteArray(jpegArray, 0, jpegArray.length);

            Frame outputFrame = new Frame.Builder().setBitmap(imageBitmap)
                    .setRotation(frame.getMetadata().getRotation())
                    .build();

            return mDelegate.detect(outputFrame);
        }

        public boolean isOperational() {
            return mDelegate.isOperational();
        }

        public boolean setFocus(int id) {
            return mDelegate.setFocus(id);
        }

        public void release() {
            super.release();
            mDelegate.release();
        }
    }

    /**
     * Only stores the latest fix. Provider and status changes are ignored.
     */
    class LocationHandler implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            currentLocation = location;
        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    }

}
