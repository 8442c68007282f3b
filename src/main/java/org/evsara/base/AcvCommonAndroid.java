package org.evsara.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Helpers shared by the activities.
 */
public class AcvCommonAndroid {

    /**
     * True for null, an empty string or only whitespace.
     */
    public static boolean isBlank(String value) {
        // trim strips every character up to U+0020, so control characters count as blank too,
        // while a non-breaking space does not.
        return value == null || value.trim().isEmpty();
    }

    /**
     * Shows the message with one OK button that runs the listener.
     */
    public static void showDialog(Activity activity, String message, DialogInterface.OnClickListener listener) {
        // A null negative listener leaves the Cancel button out.
        showDialog(activity, message, listener, null);
    }

    /**
     * Shows the message with OK and, when a negative listener is given, Cancel. The dialog can't
     * be cancelled otherwise, since every caller waits for a button.
     */
    public static void showDialog(Activity activity, String message, DialogInterface.OnClickListener positive,
                                  DialogInterface.OnClickListener negative) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, positive);
        if (negative != null) {
            builder.setNegativeButton(android.R.string.cancel, negative);
        }
        builder.show();
    }

    /**
     * Converts dp to pixels with the display density.
     */
    public static float convertDpToPixel(float dp, Context context) {
        // At density 2.0, 160 dp gives 320.0 pixels; the result is not rounded.
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
