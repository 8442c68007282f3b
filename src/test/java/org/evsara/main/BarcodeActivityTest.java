/*
 * Drives the barcode scanner activity under Robolectric from start to finish. Each test points the
 * app's API base at a local MockWebServer, starts the activity from the launcher intent, then
 * feeds it permission results, fake cameras, surface callbacks or barcode detections. Detections
 * go straight to the processor found by reflection on the camera source's detector. The test then
 * checks the request sent, the result intent and the dialogs shown. The server answers on its own
 * thread, so results arrive later; tests poll with runUntil, which idles the main looper between
 * short sleeps.
 */
package org.evsara.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.util.Size;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.evsara.elements.R;
import org.evsara.main.camera.Camera2Source;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

@RunWith(RobolectricTestRunner.class)
public class BarcodeActivityTest {
    /**
     * Gives each fake detection a fresh key in its SparseArray. It is pre-incremented, so the
     * first key is 1, and it is static and never reset, so it keeps counting across tests.
     */
    private static int lastBarcodeId;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test instance for every test method, so each test gets its own server,
     * response queue and request count.
     */
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        // The server must be started before url() is called, and the URL must be stored before any
        // activity is built so the activity's requests reach this server.
        server.start();
        PrefManager.putServerApi(app, server.url("/").toString());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void opensBackCameraWhenSurfaceExists() throws Exception {
        // Granted before start so the activity does not ask for them, as it does in
        // deniedPermissionOffersSettingsOrCloses.
        grantPermissions(app);
        addCameras(app);
        BarcodeActivity activity = startScanner(app).get();
        // Play services are missing here: their own dialog shows, and the camera starts all the same.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Robolectric creates no surface, so surfaceCreated is fired by hand to let the camera
        // start.
        fireSurfaceCreated(activity);
        Object source = field(activity, BarcodeActivity.class, "mCamera2Source");
        // Opening the device and its capture session completes through callbacks, so the looper
        // runs until the session field is set or the 10 s limit fails the test.
        runUntil(() -> field(source, Camera2Source.class, "mSession") != null);
        // Id "1" is the back camera registered by addCameras, so this proves the back camera was
        // chosen over the front one.
        assertEquals("1", ((CameraDevice) field(source, Camera2Source.class, "mDevice")).getId());
        // No storage-low broadcast was sent here, unlike lowStorageIsReported, so no such alert
        // may appear.
        assertNull(shownAlert(app.getString(R.string.low_storage_error)));
    }

    @Test
    public void deniedPermissionOffersSettingsOrCloses() {
        // Without granted permissions the activity requests camera and fine location together, in
        // that order.
        BarcodeActivity activity = startScanner(app).get();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.CAMERA, asked[0]);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[1]);

        // Cleared so getNextStartedActivity below can only return an activity started by the
        // dialog button.
        shadowOf(activity).clearNextStartedActivities();
        click(deny(activity, asked), DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertTrue(activity.isFinishing());

        // A second activity is needed because the first is already finishing; its negative button
        // must close it without starting anything.
        BarcodeActivity other = startScanner(app).get();
        shadowOf(other).clearNextStartedActivities();
        click(deny(other, asked), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(other.isFinishing());
        assertNull(shadowOf(other).getNextStartedActivity());
    }

    @Test
    public void backButtonClosesScanner() {
        BarcodeActivity activity = startScanner(app).get();
        activity.findViewById(R.id.header_btn_left).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lowStorageIsReported() {
        grantPermissions(app);
        // Sent as sticky before the activity starts, so a receiver registered during start still
        // receives it.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_DEVICE_STORAGE_LOW));
        startScanner(app);
        assertNotNull(shownAlert(app.getString(R.string.low_storage_error)));
    }

    @Test
    public void sendsBarcodeWithLocationAndTokenOnce() throws Exception {
        grantPermissions(app);
        PrefManager.putToken(app, "token-1");
        // Exactly one response is queued because exactly one request is expected.
        server.enqueue(new MockResponse().setBody("{\"next_url\": \"https://next.example/page\"}"));
        BarcodeActivity activity = startScanner(app).get();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // The path assertion expects this latitude as "0.000010" while the longitude 139.7 stays
        // "139.7".
        fix.setLatitude(0.00001);
        fix.setLongitude(139.7);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

        detect(activity, "4901234567894");
        runUntil(() -> server.getRequestCount() == 1);
        // Sent after the first request went out; the request count of 1 below shows this second
        // scan produced no request.
        detect(activity, "4901234567895");
        runUntil(activity::isFinishing);

        RecordedRequest request = server.takeRequest();
        assertEquals("/api/barcode?barcode=4901234567894&lat=0.000010&lng=139.7", request.getPath());
        assertEquals("Bearer token-1", request.getHeader("Authorization"));
        assertEquals(1, server.getRequestCount());
        // The next_url value from the JSON body is handed back to the caller as the nextUrlWebview
        // extra.
        assertEquals("https://next.example/page", shadowOf(activity).getResultIntent().getStringExtra("nextUrlWebview"));
        // The latest dialog is the progress dialog rather than an alert, and it must already be
        // dismissed once the activity finishes.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertFalse(progress instanceof AlertDialog);
        assertTrue(shadowOf(progress).hasBeenDismissed());
    }

    @Test
    public void locationStopsOnPauseAndNoFixSendsNoLocation() throws Exception {
        grantPermissions(app);
        server.enqueue(new MockResponse().setBody("{\"next_url\": \"https://next.example/page\"}"));
        ActivityController<BarcodeActivity> controller = startScanner(app);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        assertFalse(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        // Location listeners registered while resumed must all be removed on pause.
        controller.pause();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());

        detect(controller.get(), "4901234567894");
        runUntil(controller.get()::isFinishing);
        // No location was ever received, so the query carries only the barcode parameter.
        assertEquals("/api/barcode?barcode=4901234567894", server.takeRequest().getPath());
    }

    @Test
    public void errorAnswerGivesFallbackUrl() throws Exception {
        grantPermissions(app);
        // Even on a 500 answer the activity finishes, returning the fixed fallback URL checked
        // below.
        server.enqueue(new MockResponse().setResponseCode(500));
        BarcodeActivity activity = startScanner(app).get();
        detect(activity, "4901234567894");
        runUntil(activity::isFinishing);
        assertEquals("https://server.example/webview/barcord",
                shadowOf(activity).getResultIntent().getStringExtra("nextUrlWebview"));
    }

    @Test
    public void unreadableAnswerShowsErrorAndOkScansAgain() throws Exception {
        grantPermissions(app);
        // A 204 answer has no body and so no next_url; two are queued because the scan is retried
        // once after OK.
        server.enqueue(new MockResponse().setResponseCode(204));
        server.enqueue(new MockResponse().setResponseCode(204));
        BarcodeActivity activity = startScanner(app).get();
        String message = app.getString(R.string.error_code_data_return);
        detect(activity, "4901234567894");
        runUntil(() -> shownAlert(message) != null);
        // The error leaves the scanner open so the user can scan again.
        assertFalse(activity.isFinishing());

        // After OK, scanning works again: a second detection must produce a second request.
        click(shownAlert(message), DialogInterface.BUTTON_POSITIVE);
        detect(activity, "4901234567894");
        runUntil(() -> server.getRequestCount() == 2);
    }

    @Test
    public void noConnectionShowsErrorAndOkScansAgain() throws Exception {
        grantPermissions(app);
        // Shut down before start, so every request from the activity fails to connect.
        server.shutdown();
        BarcodeActivity activity = startScanner(app).get();
        String message = app.getString(R.string.error_connectnetwork);
        detect(activity, "4901234567894");
        runUntil(() -> shownAlert(message) != null);
        AlertDialog first = shownAlert(message);

        click(first, DialogInterface.BUTTON_POSITIVE);
        detect(activity, "4901234567894");
        // The retry must show a new alert instance, which proves the second detection was handled
        // and not just the first alert still shown.
        runUntil(() -> shownAlert(message) != first);
    }

    /**
     * Reports both permissions as denied; the activity must answer with the camera-permission
     * alert, which is returned for the caller to click.
     */
    private AlertDialog deny(BarcodeActivity activity, String[] permissions) {
        activity.onRequestPermissionsResult(6001, permissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.msg_camera_permission), shadowOf(dialog).getMessage());
        return dialog;
    }

    /**
     * The looper is idled after the click so work the click posted, such as finishing or starting
     * an activity, runs before the caller asserts.
     */
    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The newest alert dialog shown with this message, or null.
     */
    private static AlertDialog shownAlert(String message) {
        AlertDialog found = null;
        // The loop does not stop at the first match: each later match replaces it, so the last
        // match in the list is returned.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && message.equals(shadowOf((AlertDialog) dialog).getMessage())) {
                found = (AlertDialog) dialog;
            }
        }
        return found;
    }

    static void grantPermissions(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Starts the activity that the launcher intent names, as the app starts it.
     */
    static ActivityController<BarcodeActivity> startScanner(Application app) {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs create, start, postCreate, resume and visible, so the returned activity is
        // already resumed with its views attached.
        return Robolectric.buildActivity(BarcodeActivity.class, launch).setup();
    }

    /**
     * A front camera "0" and a back camera "1".
     */
    static void addCameras(Application app) {
        CameraManager manager = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        // Both cameras share orientation 90 and the YUV sizes 1280x720 and 320x240 and differ only
        // in facing; back gets id "1" and front gets "0", so the id tells which camera was opened.
        for (int facing : new int[]{CameraCharacteristics.LENS_FACING_FRONT, CameraCharacteristics.LENS_FACING_BACK}) {
            CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
            shadowOf(characteristics).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
            shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                    StreamConfigurationMapBuilder.newBuilder()
                            .addOutputSize(ImageFormat.YUV_420_888, new Size(1280, 720))
                            .addOutputSize(ImageFormat.YUV_420_888, new Size(320, 240)).build());
            shadowOf(manager).addCamera(String.valueOf(facing == CameraCharacteristics.LENS_FACING_BACK ? 1 : 0), characteristics);
        }
    }

    /**
     * Robolectric makes no surface, so the preview's callbacks are fired here.
     */
    static void fireSurfaceCreated(BarcodeActivity activity) {
        // The cast assumes the SurfaceView is the first child of the preview container; any other
        // child type fails the test with a ClassCastException.
        SurfaceView surfaceView = (SurfaceView) ((ViewGroup) activity.findViewById(R.id.preview)).getChildAt(0);
        // The fake holder keeps the callbacks added to it, so every listener the activity
        // registered gets surfaceCreated.
        for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surfaceView.getHolder());
        }
    }

    /**
     * Hands a barcode, as play services would, to the processor that the activity set on the
     * detector of its camera source.
     */
    @SuppressWarnings("unchecked")
    static void detect(BarcodeActivity activity, String value) throws Exception {
        Object detector = field(field(activity, BarcodeActivity.class, "mCamera2Source"), Camera2Source.class, "mDetector");
        Detector.Processor<Barcode> processor = null;
        // The field is found by its type rather than by name; if none matches, processor stays
        // null and receiveDetections below throws NullPointerException.
        for (Field candidate : Detector.class.getDeclaredFields()) {
            if (candidate.getType() == Detector.Processor.class) {
                processor = (Detector.Processor<Barcode>) field(detector, Detector.class, candidate.getName());
            }
        }
        Barcode barcode = new Barcode();
        barcode.displayValue = value;
        barcode.rawValue = value;
        // The four corners form a box 190 wide and 50 tall, from (10,10) to (200,60).
        barcode.cornerPoints = new Point[]{new Point(10, 10), new Point(200, 10), new Point(200, 60), new Point(10, 60)};
        SparseArray<Barcode> items = new SparseArray<>();
        items.put(++lastBarcodeId, barcode);
        // The final true marks the detector as operational.
        processor.receiveDetections(new Detector.Detections<>(items, new Frame.Metadata(), true));
    }

    /**
     * Runs the main looper until the condition holds, as the device would; fails after 10 s.
     */
    static void runUntil(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of idling plus a 50 ms sleep make about 10 s; the sleep gives the server and
        // HTTP client threads time to progress between idles.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Checked once more so a condition that turned true on the last round still passes, while
        // a timeout fails as an assertion.
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Only fields declared directly on the given class are found, not inherited ones, so callers
     * pass the declaring class. Reflection errors become AssertionError, so the test fails without
     * checked exceptions.
     */
    static Object field(Object target, Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
