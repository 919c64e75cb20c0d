package com.evtatro.android_independent_video_sdk.model;

import android.text.TextUtils;

import com.evtatro.android_independent_video_sdk.util.FileLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class AdConfig {
    public boolean appealEnable;
    public int cacheDuration;
    public String crp;
    public String erp;
    public String arp;
    public String impTracker;
    public boolean locEnable;
    public int freqMax;
    public boolean freqReset;
    public int cachedMax;
    public int autoReq;

    /**
     * Returns null when json is empty or has no "config" object; malformed JSON throws
     * JSONException. Any missing key falls back to the org.json default of false, 0 or "", so
     * absence can't be told from an explicit zero.
     */
    public static AdConfig parse(String json) throws JSONException {
        FileLogger.error("@@@", "config : " + json);
        if (!TextUtils.isEmpty(json)) {
            JSONObject obj = new JSONObject(json);
            JSONObject configs = obj.optJSONObject("config");
            if (configs != null) {
                AdConfig model = new AdConfig();

                model.appealEnable = configs.optBoolean("appeal_enable");
                model.cacheDuration = configs.optInt("cache_duration");
                model.crp = configs.optString("crp");
                model.erp = configs.optString("erp");
                model.arp = configs.optString("arp");
                model.impTracker = configs.optString("imp_tracker");
                model.locEnable = configs.optBoolean("loc_enable");
                model.freqMax = configs.optInt("freq_max");
                model.freqReset = configs.optBoolean("freq_reset");
                model.cachedMax = configs.optInt("cached_max");
                model.autoReq = configs.optInt("auto_req");

                return model;
            }
        }
        return null;
    }
}
