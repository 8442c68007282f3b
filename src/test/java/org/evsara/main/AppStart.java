/*
 * Drives one scan end to end under Robolectric. It sets the API URL through the settings screen,
 * starts the scanner with permissions and cameras, feeds it a GPS fix and a barcode value taken
 * from system properties, then waits for the scanner to finish with a next-URL result.
 */
package org.evsara.main;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;

import org.evsara.elements.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Robolectric hosts the app, and this does what the device and its user would. Run
 * with -Dtest=AppStart -Dapi=URL -Dbarcode=VALUE; surefire leaves it out of a plain mvn test.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void scanOneBarcode() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DebugActivity settings = Robolectric.setupActivity(DebugActivity.class);
        ((EditText) settings.findViewById(R.id.txtUrlApi)).setText(System.getProperty("api"));
        settings.findViewById(R.id.bt_setting_url).performClick();

        BarcodeActivityTest.grantPermissions(app);
        BarcodeActivityTest.addCameras(app);
        BarcodeActivity scanner = BarcodeActivityTest.startScanner(app).get();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.6812);
        fix.setLongitude(139.7671);
        // Delivers the fixed GPS location through the shadow location manager, as a device would.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        BarcodeActivityTest.fireSurfaceCreated(scanner);
        BarcodeActivityTest.detect(scanner, System.getProperty("barcode"));
        // Runs queued work until the scanner is finishing, so the result intent read below has
        // been set by then.
        BarcodeActivityTest.runUntil(scanner::isFinishing);

        String nextUrl = shadowOf(scanner).getResultIntent().getStringExtra("nextUrlWebview");
        System.out.println("nextUrlWebview: " + nextUrl);
        // Fails when the scanner finished without a nextUrlWebview extra.
        assertNotNull(nextUrl);
    }
}
