/*
 * Stand-in for the MoPub ad SDK's entry point (com.mopub.common.MoPub): initialisation
 * completes on the main looper, as the SDK's does.
 */
package com.mopub.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MoPub {
    private static volatile boolean initialized;

    public static void initializeSdk(Context context) {
        new Handler(Looper.getMainLooper()).post(() -> initialized = true);
    }

    public static boolean isSdkInitialized() {
        return initialized;
    }
}
