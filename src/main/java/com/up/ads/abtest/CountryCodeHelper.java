package com.up.ads.abtest;

import com.up.ads.UpBaseSdk;
import com.up.channel.ChannelConfig;

import java.net.URI;

/**
 * The backend's API addresses for the zone the SDK runs in. The backend setting
 * (ChannelConfig.API_PROPERTY) replaces the host of every API (the tests and the start point it at
 * the backend stand-in).
 */
public class CountryCodeHelper {
    public static final String API_PROPERTY = ChannelConfig.API_PROPERTY;
    private static final String FOREIGN_HOST = "https://api.upads.example";
    private static final String DOMESTIC_HOST = "https://api-cn.upads.example";

    /** Hosts probed by checkHostsReachable, one per region. */
    public static String[] countryCodeUrls = {
            FOREIGN_HOST + "/ping", DOMESTIC_HOST + "/ping", "https://eu.upads.example/ping",
            "https://us.upads.example/ping", "https://sea.upads.example/ping", "https://sa.upads.example/ping"};

    /** The hosts to probe: with the backend setting, the same paths on the backend it names. */
    public static String[] getCountryCodeUrls() {
        String base = System.getProperty(API_PROPERTY);
        if (base == null || base.isEmpty()) {
            return countryCodeUrls;
        }
        String[] urls = new String[countryCodeUrls.length];
        for (int i = 0; i < urls.length; i++) {
            urls[i] = base + URI.create(countryCodeUrls[i]).getPath();
        }
        return urls;
    }

    public static String getBase() {
        String base = System.getProperty(API_PROPERTY);
        if (base != null && !base.isEmpty()) {
            return base;
        }
        return UpBaseSdk.baseFlavorIsForeign() ? FOREIGN_HOST : DOMESTIC_HOST;
    }

    /** Where the device's IP is placed in a zone. */
    public static String getIpZoneApi() {
        return getBase() + "/ip/zone";
    }

    public static String getAdConfigApi() {
        return getBase() + "/ads/config";
    }

    public static String getSpiderApi() {
        return getBase() + "/ads/spider";
    }

    public static String getGdprApi() {
        return getBase() + "/gdpr";
    }

    public static String getConfigApi() {
        return getBase() + "/abtest/config";
    }

    public static String getOnlineApi() {
        return getBase() + "/online/check";
    }

    public static String getBiddingApi() {
        return getBase() + "/bidding";
    }

    /** The SDK config (EU check). */
    public static String getSdkConfigApi() {
        return getBase() + "/sdk/config";
    }

    /** The GDPR config. */
    public static String getGdprConfigApi() {
        return getBase() + "/gdpr/config";
    }

    /** The online config. */
    public static String getOnlineConfigApi() {
        return getBase() + "/online/config";
    }
}
