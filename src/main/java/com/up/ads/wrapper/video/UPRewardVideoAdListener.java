/*
 * Playback events of a rewarded video, including whether a reward was withheld and why.
 */
package com.up.ads.wrapper.video;

/**
 * 激励视频展示事件回调
 */
public interface UPRewardVideoAdListener {
    void onVideoAdDisplayed();

    void onVideoAdClicked();

    void onVideoAdReward();

    void onVideoAdDontReward(String reason);

    void onVideoAdClosed();
}
