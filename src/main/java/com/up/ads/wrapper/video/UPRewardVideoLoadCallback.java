/*
 * Reports whether a rewarded video load succeeded or failed, without details.
 */
package com.up.ads.wrapper.video;

/**
 * 激励视频加载结果回调
 */
public interface UPRewardVideoLoadCallback {
    void onLoadSuccessed();

    void onLoadFailed();
}
