/*
 * Thin wrapper over android.util.Log that sends every level through one shared tag.
 */
package com.up.ads.tool;

import android.util.Log;

/**
 * The SDK's log, under the tag set by setTag (UPAdsSdk sets its own).
 */
public class AdLog {
    /**
     * Public and static, so setTag or a direct write changes the tag for every later call in the
     * process.
     */
    public static String TAG = "AdsSdk";

    public static void setTag(String tag) {
        TAG = tag;
    }

    public static void log(String msg) {
        // String.valueOf turns a null message into the text null.
        Log.d(TAG, String.valueOf(msg));
    }

    public static void d(String msg) {
        log(msg);
    }

    public static void debug(String msg) {
        log(msg);
    }

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void info(String msg) {
        i(msg);
    }

    public static void warn(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void error(String msg) {
        e(msg);
    }
}
