/*
 * Stand-in for Amazon Mobile Ads' registration (com.amazon.device.ads.AdRegistration): it keeps the
 * app key the app registers.
 */
package com.amazon.device.ads;

public final class AdRegistration {
    static volatile String appKey;

    private AdRegistration() {
    }

    public static void setAppKey(String appKey) {
        AdRegistration.appKey = appKey;
    }
}
