/*
 * Receives banner click and successful load events from BannerAdWrapper.
 */
package com.up.ads.wrapper.banner;

/**
 * Banner 广告事件回调
 */
public interface UPBannerAdListener {
    void onClicked();

    void onDisplayed();
}
