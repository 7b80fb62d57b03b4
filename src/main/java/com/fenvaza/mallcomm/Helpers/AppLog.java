/*
 * Thin wrappers over android.util.Log at debug, info and warning level, passing tag and message
 * unchanged.
 */
package com.fenvaza.mallcomm.Helpers;

import android.util.Log;

public class AppLog {

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void log(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }
}
