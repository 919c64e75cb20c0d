package com.up.ads.core.config;

import com.up.ads.adapter.unit.AdInfo;
import com.up.ads.adapter.unit.AdType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The app-level part of the ad config: credentials, the "more apps" page, the in-house offers and
 * their resource package, and reporting switches. Filled by AdConfigManager.
 */
public class AdConfigRegistry {
    private static final AdConfigRegistry instance = new AdConfigRegistry();

    public String appKey;
    public String appSecret;
    public String appName;
    public String appId;
    public String baseUrl;
    public String mainUrl;
    public String mainMd5;
    public long mainSize;
    public int retryLimit = 3;
    public boolean logEnabled;
    final Map<AdType, Long> prepareDelays = new HashMap<>();
    volatile ArrayList<AdInfo> ads = new ArrayList<>();

    public static AdConfigRegistry getInstance() {
        return instance;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppId() {
        return appId;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getMainUrl() {
        return mainUrl;
    }

    public String getMainMd5() {
        return mainMd5;
    }

    public long getMainSize() {
        return mainSize;
    }

    public int getRetryLimit() {
        return retryLimit;
    }

    /** Reports ready checks as events. */
    public boolean isLogEnabled() {
        return logEnabled;
    }

    /** ms after SDK init during which ready checks also start loading. */
    public long getPrepareDelay(AdType type) {
        Long delay = prepareDelays.get(type);
        return delay == null ? 0 : delay;
    }

    public ArrayList<AdInfo> getAds() {
        return ads;
    }
}
