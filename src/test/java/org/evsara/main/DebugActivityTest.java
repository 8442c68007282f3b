/*
 * Checks the debug screen that edits the two server URLs kept by PrefManager. It must show saved
 * values or built-in defaults, save trimmed text and clear the token, or leave everything
 * unchanged on cancel. Each test writes preferences first and then builds the activity with
 * setupActivity, so the fields are filled from what was stored.
 */
package org.evsara.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.widget.EditText;

import org.evsara.elements.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DebugActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The cast fails the test if the id does not name an EditText.
     */
    private static String text(DebugActivity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsSavedUrlsOrDefaults() {
        // A one-space API value is shown as the default, so a blank value counts as unset.
        PrefManager.putServerApi(app, " ");
        DebugActivity blank = Robolectric.setupActivity(DebugActivity.class);
        assertEquals("https://server.example/webview", text(blank, R.id.txtUrlBase));
        assertEquals("https://server.example", text(blank, R.id.txtUrlApi));

        PrefManager.putServerWebview(app, "http://web.test/view");
        PrefManager.putServerApi(app, "http://api.test");
        DebugActivity saved = Robolectric.setupActivity(DebugActivity.class);
        assertEquals("http://web.test/view", text(saved, R.id.txtUrlBase));
        assertEquals("http://api.test", text(saved, R.id.txtUrlApi));
    }

    @Test
    public void saveStoresTrimmedUrlsAndDropsToken() {
        PrefManager.putToken(app, "old-token");
        DebugActivity activity = Robolectric.setupActivity(DebugActivity.class);
        ((EditText) activity.findViewById(R.id.txtUrlBase)).setText("  http://web.test/view ");
        ((EditText) activity.findViewById(R.id.txtUrlApi)).setText(" http://api.test\n");
        // Saving must trim the spaces and the trailing newline, and clear the token to an empty
        // string, as checked below.
        activity.findViewById(R.id.bt_setting_url).performClick();

        assertEquals("http://web.test/view", PrefManager.getServerWebview(app));
        assertEquals("http://api.test", PrefManager.getServerApi(app));
        assertEquals("", PrefManager.getToken(app));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelChangesNothing() {
        PrefManager.putServerApi(app, "http://api.test");
        PrefManager.putToken(app, "old-token");
        DebugActivity activity = Robolectric.setupActivity(DebugActivity.class);
        ((EditText) activity.findViewById(R.id.txtUrlApi)).setText("http://other.test");
        // The edit above must be thrown away: the stored URL and token stay as they were.
        activity.findViewById(R.id.bt_cancel).performClick();

        assertEquals("http://api.test", PrefManager.getServerApi(app));
        assertEquals("old-token", PrefManager.getToken(app));
        assertTrue(activity.isFinishing());
    }
}
