/*
 * Holds the single shared BannerViewManager for the game's banners, created on first use with
 * double-checked locking. The volatile field makes the built instance visible across threads.
 */
package com.up.ads.wrapper.banner;

import com.up.ads.unity.BannerViewManager;

/**
 * 游戏顶部与底部 Banner 的全局管理实例
 */
public class UPGameEasyBannerWrapper extends BannerViewManager {
    private static volatile UPGameEasyBannerWrapper sInstance;

    private UPGameEasyBannerWrapper() {
    }

    public static UPGameEasyBannerWrapper getInstance() {
        if (sInstance == null) {
            synchronized (UPGameEasyBannerWrapper.class) {
                if (sInstance == null) {
                    sInstance = new UPGameEasyBannerWrapper();
                }
            }
        }
        return sInstance;
    }
}
