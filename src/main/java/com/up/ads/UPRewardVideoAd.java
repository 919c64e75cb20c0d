/*
 * One reward video ad for the whole process. The first getInstance call builds it from the given
 * activity and starts a preload.
 */
package com.up.ads;

import android.app.Activity;
import android.content.Intent;

import com.up.ads.debug.UPRewardVideoDebugActivity;
import com.up.ads.wrapper.video.RewardVideoWrapper;

/**
 * 激励视频广告，全局唯一实例
 */
public class UPRewardVideoAd extends RewardVideoWrapper {
    private static UPRewardVideoAd sInstance;

    private UPRewardVideoAd(Activity activity) {
        super(activity);
    }

    /**
     * 首次调用时创建实例并按配置预加载，之后返回同一实例。
     */
    public static synchronized UPRewardVideoAd getInstance(Activity activity) {
        if (sInstance == null) {
            // The instance is built only from the first activity passed in. Later calls ignore
            // their argument and return the same object.
            sInstance = new UPRewardVideoAd(activity);
            sInstance.preloadAd();
        }
        return sInstance;
    }

    /**
     * 打开激励视频调试页面
     */
    public static void showVideoDebugActivity(Activity activity) {
        activity.startActivity(new Intent(activity, UPRewardVideoDebugActivity.class));
    }
}
