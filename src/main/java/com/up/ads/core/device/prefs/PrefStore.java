package com.up.ads.core.device.prefs;

import android.content.Context;

import com.up.ads.UpBaseSdk;
import com.up.ads.uff3f.advertising.ConfigStore;

/**
 * ConfigStore on the SDK's own context; ready once UpBaseSdk holds a context.
 */
public class PrefStore {
    public static boolean isReady() {
        return UpBaseSdk.getContext() != null;
    }

    /**
     * null when the key is absent or the store is not ready.
     */
    public static String getString(String key) {
        Context context = UpBaseSdk.getContext();
        return context == null ? null : ConfigStore.getValue(context, key);
    }

    public static void putString(String key, String value) {
        Context context = UpBaseSdk.getContext();
        if (context != null) {
            ConfigStore.putValue(context, key, value);
        }
    }
}
