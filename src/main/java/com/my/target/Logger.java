package com.my.target;

import android.support.annotation.NonNull;
import android.util.Log;

/**
 * Debug log of the banner and in-stream code.
 */
public class Logger {
    private static final String TAG = "MyTarget";

    public static void log(@NonNull String message) {
        Log.d(TAG, message);
    }
}
