package com.up.ads.abtest;

import android.content.Context;
import android.text.TextUtils;

import com.up.ads.abtest.callback.Callback;
import com.up.ads.strings.AdKeys;
import com.up.ads.tool.AdLog;
import com.up.ads.uff3f.advertising.ConfigStore;

import org.json.JSONObject;

/**
 * The app's AB-test config: fetched by configure, kept in the settings store, read per game
 * placement. There is one config per app, so every key gives the same manager.
 */
public class AbTestManager {
    private static final String KEY_AB_CONFIG = "up_ads_abt_config";
    private static final AbTestManager instance = new AbTestManager();
    private volatile JSONObject abConfig;

    public static AbTestManager getInstance(String key) {
        return instance;
    }

    /**
     * Fetches the AB config for the game's account and settings (passed on in the request's
     * order) and keeps the reply's data.
     */
    public void configure(final Context context, String placementId, boolean useSystemConfig, int from, String host,
                          String asExt, int activationDelay, String[] cacheExtraInfo) {
        HttpRequest.getAbtConfig(context, placementId, useSystemConfig, from, host, asExt, activationDelay,
                cacheExtraInfo, new Callback<String>() {
                    @Override
                    public void onSuccess(String body) {
                        try {
                            JSONObject reply = new JSONObject(body);
                            JSONObject data = reply.optJSONObject(AdKeys.KEY_DATA);
                            abConfig = data != null ? data : reply;
                            ConfigStore.putValue(context, KEY_AB_CONFIG, abConfig.toString());
                        } catch (Throwable e) {
                            AdLog.e("AbTestManager config not JSON: " + body);
                        }
                    }

                    @Override
                    public void onFailed(Exception e) {
                        AdLog.e("AbTestManager configure failed: " + e);
                    }
                });
    }

    /** The config of one game placement; null when there is none. */
    public JSONObject getAbTestConfig(Context context, String placementId) {
        JSONObject config = abConfig;
        if (config == null) {
            String cached = ConfigStore.getValue(context, KEY_AB_CONFIG);
            try {
                config = TextUtils.isEmpty(cached) ? null : new JSONObject(cached);
            } catch (Throwable e) {
                config = null;
            }
            abConfig = config;
        }
        return config == null ? null : config.optJSONObject(placementId);
    }
}
