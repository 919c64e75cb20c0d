/*
 * Static wrappers over android.util.Log at the info, debug, error and verbose levels. Each method
 * writes only while the flag enabled is true, using the fixed tag "----->" or, in the Tagged
 * variants, the caller's tag.
 */
package com.evtatro.android_independent_video_sdk.util;

import android.util.Log;

public class LogUtils {
    private static final String TAG = "----->";

    private LogUtils() {
        /* cannot be instantiated */
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    /**
     * Public and mutable, so any caller can turn all output from these methods off or on at run
     * time; nothing synchronizes access to it.
     */
    public static boolean enabled = true;

    public static void info(String text) {
        if (enabled) {
            Log.i(TAG, text);
        }
    }

    public static void infoTagged(String tag, String text) {
        if (enabled) {
            Log.i(tag, text);
        }
    }

    public static void debug(String text) {
        if (enabled) {
            Log.d(TAG, text);
        }
    }

    public static void debugTagged(String tag, String text) {
        if (enabled) {
            Log.d(tag, text);
        }
    }

    public static void error(String text) {
        if (enabled) {
            Log.e(TAG, text);
        }
    }

    public static void errorTagged(String tag, String text) {
        if (enabled) {
            Log.e(tag, text);
        }
    }

    public static void verbose(String text) {
        if (enabled) {
            Log.v(TAG, text);
        }
    }

    public static void verboseTagged(String tag, String text) {
        if (enabled) {
            Log.v(tag, text);
        }
    }
}
