/*
 * Answers whether an ad network's code can be found through DexLoadHelper.loadClass, which
 * searches loaded plug-ins before the app. The five banner networks are probed by their view
 * class. Every other network falls back to the factory's interstitial adapter class, so all of
 * those share one answer. isSupported and getDisplayName both go through codeOf, and the two
 * plug-in switches just read AdConfigManager.
 */
package com.up.ads.dexload;

import android.content.Context;

import com.up.ads.adapter.unit.AdNetwork;
import com.up.ads.adapter.unit.AdapterFactory;
import com.up.ads.core.config.AdConfigManager;

/**
 * Which network code is present: the banner SDKs by their view classes, full-screen networks by
 * the adapter the factory would find, and the config switches for the extra plug-ins.
 */
public class AdapterSupport {
    private static final String ADMOB_CLASS = "com.google.android.gms.ads.AdView";
    private static final String FACEBOOK_CLASS = "com.facebook.ads.AdView";
    private static final String VK_CLASS = "com.my.target.ads.MyTargetView";
    private static final String APPLOVIN_CLASS = "com.applovin.adview.AppLovinAdView";
    private static final String AMAZON_CLASS = "com.amazon.device.ads.AdLayout";

    public static boolean isAdmobAvailable() {
        return DexLoadHelper.loadClass(ADMOB_CLASS) != null;
    }

    public static boolean isFacebookAvailable() {
        return DexLoadHelper.loadClass(FACEBOOK_CLASS) != null;
    }

    public static boolean isVkAvailable() {
        return DexLoadHelper.loadClass(VK_CLASS) != null;
    }

    public static boolean isAppLovinAvailable() {
        return DexLoadHelper.loadClass(APPLOVIN_CLASS) != null;
    }

    public static boolean isAmazonAvailable() {
        return DexLoadHelper.loadClass(AMAZON_CLASS) != null;
    }

    public static boolean isGson27Disabled() {
        return AdConfigManager.getInstance().gson27Disabled;
    }

    public static boolean isExoPlayerDisabled() {
        return AdConfigManager.getInstance().exoPlayerDisabled;
    }

    /**
     * A known network whose code is present.
     */
    public static boolean isSupported(String networkName) {
        // Names outside AdNetwork are rejected before any class lookup, and the loop returns on
        // the first matching name.
        for (AdNetwork network : AdNetwork.values()) {
            if (network.getName().equals(networkName)) {
                return codeOf(networkName) != null;
            }
        }
        return false;
    }

    /**
     * The network and where its code comes from, e.g. "admob (apk)".
     */
    public static String getDisplayName(Context context, String networkName) {
        // The context is not used. A missing class shows as "-", e.g. "vk (-)" when the VK view
        // class is absent.
        Class<?> cls = codeOf(networkName);
        return networkName + " (" + (cls == null ? "-" : DexLoadHelper.getSourceName(cls)) + ")";
    }

    private static Class<?> codeOf(String networkName) {
        // This is the default for every network other than the five banner ones, e.g. a name
        // matching none of them checks the interstitial adapter class.
        String name = AdapterFactory.INTERSTITIAL_ADAPTER;
        if (AdNetwork.ADMOB.getName().equals(networkName)) {
            name = ADMOB_CLASS;
        } else if (AdNetwork.FACEBOOK.getName().equals(networkName)) {
            name = FACEBOOK_CLASS;
        } else if (AdNetwork.VK.getName().equals(networkName)) {
            name = VK_CLASS;
        } else if (AdNetwork.APPLOVIN.getName().equals(networkName)) {
            name = APPLOVIN_CLASS;
        } else if (AdNetwork.AMAZON.getName().equals(networkName)) {
            name = AMAZON_CLASS;
        }
        // The answer depends on the plug-ins loaded so far; before loadDexes only the app's own
        // classes are found.
        return DexLoadHelper.loadClass(name);
    }
}
