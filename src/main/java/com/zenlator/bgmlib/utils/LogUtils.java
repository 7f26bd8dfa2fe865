/*
 * Writes debug and error messages to the Android log under the tag "bgmlib"; d and debug do the
 * same, as do e and error.
 */
package com.zenlator.bgmlib.utils;

import android.util.Log;

public class LogUtils {

    private static final String TAG = "bgmlib";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }
}
