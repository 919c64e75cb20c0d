package com.up.ads.adapter.unit;

import android.content.Context;
import android.text.TextUtils;

import com.up.ads.adapter.BaseAdAdapter;
import com.up.ads.dexload.DexLoadHelper;
import com.up.ads.tool.AdLog;

import java.lang.reflect.Method;

/**
 * Creates full-screen adapters by class name: the unit's adapterName when a plug-in or the app
 * holds that class, otherwise the adapter class of the ad type. A class with a static
 * getInstance() is used as a singleton; others need a no-arg constructor.
 */
public class AdapterFactory {
    public static final String INTERSTITIAL_ADAPTER = "com.up.ads.plugin.InterstitialPluginAdapter";
    public static final String REWARD_VIDEO_ADAPTER = "com.up.ads.plugin.RewardVideoPluginAdapter";
    public static final String EXIT_LIST_ADAPTER = "com.up.ads.adapter.exit.loader.InnerListExitAdapter";
    public static final String EXIT_SINGLE_ADAPTER = "com.up.ads.adapter.exit.loader.InnerSingleExitAdapter";

    private final AdType adType;

    private AdapterFactory(AdType adType) {
        this.adType = adType;
    }

    public static AdapterFactory forType(AdType adType) {
        return new AdapterFactory(adType);
    }

    /**
     * Returns null when the type has no full-screen adapter or the class cannot be made.
     */
    public BaseAdAdapter create(Context context, String adapterName) {
        Class<?> cls = TextUtils.isEmpty(adapterName) ? null : DexLoadHelper.loadClass(adapterName);
        if (cls == null) {
            cls = DexLoadHelper.loadClass(getDefaultName());
        }
        if (cls == null || !BaseAdAdapter.class.isAssignableFrom(cls)) {
            return null;
        }
        try {
            try {
                Method getInstance = cls.getMethod("getInstance");
                return (BaseAdAdapter) getInstance.invoke(null);
            } catch (NoSuchMethodException e) {
                return (BaseAdAdapter) cls.newInstance();
            }
        } catch (Throwable e) {
            AdLog.e("AdapterFactory create " + cls.getName() + ": " + e);
            return null;
        }
    }

    private String getDefaultName() {
        switch (adType) {
            case INTERSTITIAL:
                return INTERSTITIAL_ADAPTER;
            case REWARDVIDEO:
                return REWARD_VIDEO_ADAPTER;
            case EXIT:
                return EXIT_LIST_ADAPTER;
            default:
                return "";
        }
    }
}
