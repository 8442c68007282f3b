/*
 * Checks that the app runs under JcaApplication and that the package's launcher intent names
 * BarcodeActivity, which is the intent BarcodeActivityTest.startScanner uses.
 */
package org.evsara.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void appStartsAndLauncherOpensScanner() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof JcaApplication);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(BarcodeActivity.class.getName(), launch.getComponent().getClassName());
    }
}
