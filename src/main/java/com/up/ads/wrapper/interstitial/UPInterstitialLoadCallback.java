/*
 * Reports an interstitial load result with the placement it belongs to.
 */
package com.up.ads.wrapper.interstitial;

/**
 * 插屏广告加载结果回调
 */
public interface UPInterstitialLoadCallback {
    void onLoadSuccessed(String placement);

    void onLoadFailed(String placement);
}
