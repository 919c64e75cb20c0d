package com.up.ads.core.settings;

public class AdSettings {
    /**
     * enabled: debug logs on (set with the SDK's debug flag); verbose: more detail.
     */
    public static class Debug {
        public static boolean enabled = false;
        public static boolean verbose = false;
    }
}
