package com.up.channel;

/**
 * Distribution channel of the app and the base URL of the SDK's backend.
 */
public class ChannelConfig {
    /**
     * System property with the backend's base URL (scheme, host and port), e.g. a local stand-in.
     */
    public static final String API_PROPERTY = "up.ads.api";
    public static String channel = "gp";

    /**
     * The backend base URL that every SDK request starts with.
     */
    public static String getApiBaseUrl() {
        return System.getProperty(API_PROPERTY, "https://api.adserver.example");
    }
}
