/*
 * Callback for a user click on a banner.
 */
package com.up.ads.adapter.network;

/**
 * Banner 广告点击回调
 */
public interface AdClickListener {
    void onClick();
}
