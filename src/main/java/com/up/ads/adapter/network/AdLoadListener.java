/*
 * Reports a banner load's outcome: success, or failure with a message.
 */
package com.up.ads.adapter.network;

/**
 * Banner 广告加载结果回调
 */
public interface AdLoadListener {
    void onAdLoaded();

    void onAdFailed(String message);
}
