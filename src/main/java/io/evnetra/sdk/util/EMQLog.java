/*
 * Static logging facade over android.util.Log that writes nothing unless the public DEBUG flag is
 * true. One-argument methods log under the fixed EMQ tag, and two-argument ones take a caller tag.
 */
package io.evnetra.sdk.util;

import android.util.Log;

public class EMQLog {

    /**
     * Public and mutable, so any caller can silence all output at runtime by setting it to false.
     */
    public static boolean DEBUG = true;

    private final static String TAG = "EMQ";
    /**
     * Levels reuse the Log priority constants, so log can switch on them as compile-time
     * constants.
     */
    private static final int LEVEL_VERBOSE = Log.VERBOSE;
    private static final int LEVEL_DEBUG = Log.DEBUG;
    private static final int LEVEL_INFO = Log.INFO;
    private static final int LEVEL_WARN = Log.WARN;
    private static final int LEVEL_ERROR = Log.ERROR;

    /**
     * Private, so the class is used only through its static methods.
     */
    private EMQLog(){

    }


    public static void v(String message) {
        log(LEVEL_VERBOSE, TAG, message);
    }

    public static void d(String message) {
        log(LEVEL_DEBUG, TAG, message);
    }

    public static void i(String message) {
        log(LEVEL_INFO, TAG, message);
    }

    public static void w(String message) {
        log(LEVEL_WARN, TAG, message);
    }

    public static void e(String message) {
        log(LEVEL_ERROR, TAG, message);
    }

    public static void v(String tag, String message) {
        log(LEVEL_VERBOSE, tag, message);
    }

    public static void d(String tag, String message) {
        log(LEVEL_DEBUG, tag, message);
    }

    public static void i(String tag, String message) {
        log(LEVEL_INFO, tag, message);
    }

    public static void w(String tag, String message) {
        log(LEVEL_WARN, tag, message);
    }

    public static void e(String tag, String message) {
        log(LEVEL_ERROR, tag, message);
    }

    private static void log(int level, String tag, String message) {
        if (DEBUG) {
            // Each level maps to its Log call; every public method passes one of the five
            // constants, so a case always matches.
            switch (level) {
                case LEVEL_VERBOSE:
                    Log.v(tag, message);
                    break;
                case LEVEL_DEBUG:
                    Log.d(tag, message);
                    break;
                case LEVEL_INFO:
                    Log.i(tag, message);
                    break;
                case LEVEL_WARN:
                    Log.w(tag, message);
                    break;
                case LEVEL_ERROR:
                    Log.e(tag, message);
                    break;
            }
        }
    }

}
