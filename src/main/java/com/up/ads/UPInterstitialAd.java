/*
 * Interstitial entry point that the app creates for an activity and a placement. Loading and
 * showing are inherited from UPInterstitialWrapper.
 */
package com.up.ads;

import android.app.Activity;
import android.content.Intent;

import com.up.ads.debug.UPInterstitialDebugActivity;
import com.up.ads.wrapper.interstitial.UPInterstitialWrapper;

/**
 * 插屏广告，应用直接使用的入口
 */
public class UPInterstitialAd extends UPInterstitialWrapper {

    public UPInterstitialAd(Activity activity, String placement) {
        super(activity, placement);
    }

    /**
     * 打开插屏广告调试页面
     */
    public void showInterstitialDebugActivity(Activity activity) {
        // Opens the debug screen on top of the given activity.
        activity.startActivity(new Intent(activity, UPInterstitialDebugActivity.class));
    }
}
