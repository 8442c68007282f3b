package org.evsara.base;

import android.app.Activity;

/**
 * The base of the app's activities.
 */
public class AcvBaseActivity extends Activity {
}
