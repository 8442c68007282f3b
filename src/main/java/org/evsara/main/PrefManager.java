/*
 * Keeps three strings, the API server URL, the web view URL and the user token, in one private
 * shared preferences file. Each value has static put, remove and get helpers that open the file
 * from the given context on every call. Writes use commit(), so the value is on disk before the
 * helper returns. A getter returns an empty string when its key was never put or was removed.
 */
package org.evsara.main;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores the server URLs and the user token in shared preferences.
 */
public class PrefManager {
    // Shared Preferences
    SharedPreferences pref;
    // Editor for Shared preferences
    SharedPreferences.Editor editor;
    // Context
    Context _context;
    // Shared pref mode
    int PRIVATE_MODE = Context.MODE_PRIVATE;
    // Sharedpref file name
    private static final String PREF_NAME = "acv-app-barcode";

    // constructor
    public PrefManager(Context context) {
        // The instance fields set here are not read by any of the static helpers.
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }

    /**
     * The key name is used only inside these three API helpers.
     */
    public static void putServerApi(Context context, String value) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString("urlApiTest", value).commit();
    }

    public static void removeServerApi(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        prefs.edit().remove("urlApiTest").commit();
    }

    /**
     * DebugActivity and BarcodeActivity swap a blank result for a default URL.
     */
    public static String getServerApi(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getString("urlApiTest", "");
    }

    /**
     * Holds what DebugActivity stores as the web view server URL.
     */
    public static void putServerWebview(Context context, String value) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString("urlWebviewTest", value).commit();
    }

    public static void removeServerWebview(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        prefs.edit().remove("urlWebviewTest").commit();
    }

    public static String getServerWebview(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getString("urlWebviewTest", "");
    }

    /**
     * Held under its own key, so removeToken leaves both URLs in place.
     */
    public static void putToken(Context context, String value) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString("tokenUser", value).commit();
    }

    /**
     * DebugActivity calls this every time new server URLs are saved.
     */
    public static void removeToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        prefs.edit().remove("tokenUser").commit();
    }

    /**
     * BarcodeActivity reads this in onCreate and passes it to ApiClient as it stands, empty or
     * not.
     */
    public static String getToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getString("tokenUser", "");
    }

}
