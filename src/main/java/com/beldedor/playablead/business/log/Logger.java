package com.beldedor.playablead.business.log;

import android.util.Log;

/**
 * Log output of the playable-ad SDK under the tag "PlayableAd". Debug lines show only when the tag
 * is loggable at DEBUG; an error shows when forced or when debug lines show.
 */
public class Logger {

    private static final String TAG = "PlayableAd";

    public static void print(String msg) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, msg);
        }
    }

    public static void error(String msg, boolean force) {
        if (force || Log.isLoggable(TAG, Log.DEBUG)) {
            Log.e(TAG, msg);
        }
    }
}
