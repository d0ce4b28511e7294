/*
 * Writes debug and error messages to the Android log under a tag.
 */
package com.gy.utils.log;

import android.util.Log;

/**
 * Log output of the app.
 */
public class LogUtils {

    public static void d(String tag, String msg) {
        // A null msg is logged as the text "null".
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
