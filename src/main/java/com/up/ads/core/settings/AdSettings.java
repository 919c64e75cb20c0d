package com.up.ads.core.settings;

import com.up.ads.UPAdsSdk;

public class AdSettings {
    /**
     * The SDK's master switch: ads are requested only once the SDK is initialised.
     */
    public static boolean isEnabled() {
        return UPAdsSdk.isInited();
    }

    /**
     * enabled: debug logs on (set with the SDK's debug flag); verbose: more detail.
     */
    public static class Debug {
        public static boolean enabled = false;
        public static boolean verbose = false;
    }
}
