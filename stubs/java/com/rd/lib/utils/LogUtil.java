/*
 * Stand-in for LogUtil of the vendor's utility library (not available here): android.util.Log with a
 * debug switch, accepting null messages.
 */
package com.rd.lib.utils;

import android.util.Log;

public class LogUtil {
    private static boolean debug = false;

    public static void enableDebug(boolean enable) {
        debug = enable;
    }

    public static void i(String tag, String msg) {
        if (debug) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
