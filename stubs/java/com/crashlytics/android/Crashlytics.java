// Stand-in for Crashlytics, which is not served: a kit that reports no crash anywhere.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Has none of Crashlytics' static methods, such as logException.
 */
public class Crashlytics extends Kit {
}
