package com.up.ads.remote;

import android.content.Context;

import com.up.ads.uff3f.advertising.ConfigStore;

/**
 * Keeps the online (remote) config the last ConfigLoader run fetched.
 */
public class AdPrefs {
    private static final String KEY_ONLINE_CONFIG = "up_ads_online_config";
    private static final AdPrefs instance = new AdPrefs();

    public static AdPrefs getInstance() {
        return instance;
    }

    /** The kept online config, null when none was fetched yet. */
    public String getCachedConfig(Context context) {
        return ConfigStore.getValue(context, KEY_ONLINE_CONFIG);
    }

    public void saveConfig(Context context, String config) {
        ConfigStore.putValue(context, KEY_ONLINE_CONFIG, config);
    }
}
