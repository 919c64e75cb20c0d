/*
 * Display, click and close events of one interstitial ad.
 */
package com.up.ads.wrapper.interstitial;

/**
 * 插屏广告展示事件回调
 */
public interface UPInterstitialAdListener {
    void onDisplayed();

    void onClicked();

    void onClosed();
}
