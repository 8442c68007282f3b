package org.evsara.base;

/**
 * Logging helpers. All output is currently disabled.
 */
public class AcvLogUtils {

    /**
     * Debug level log
     */
    public static void d(String title, String msg) {
    }

    /**
     * Debug level log (Exception)
     */
    public static void d(String title, Exception e) {
    }

    /**
     * Information level log
     */
    public static void i(String title, String msg) {
    }

    /**
     * Information level log (Exception)
     */
    public static void i(String title, Exception e) {
    }

    /**
     * Error level log
     */
    public static void e(String title, String msg) {
    }

    /**
     * Error level log (Exception)
     */
    public static void e(String title, Exception e) {
    }

    /**
     * What a Terrible Failure level log (Exception)
     */
    public static void wtf(String title, Exception e) {
    }

    /**
     * What a Terrible Failure level log
     */
    public static void wtf(String title, String msg) {
    }

    /**
     * Verbose level log
     */
    public static void v(String title, String msg) {
    }

    /**
     * Verbose level log (Exception)
     */
    public static void v(String title, Exception e) {
    }

}
