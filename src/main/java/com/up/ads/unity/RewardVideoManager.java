/*
 * Bridges the game to the rewarded video ad. There is a single UPRewardVideoAd, fetched from
 * UPRewardVideoAd.getInstance with the current game activity on every call rather than cached
 * here. setLoadCallback loads it and reports success or failure, and showVideo installs a listener
 * that tags each playback event with the mode before showing. Events go through a GameEventSender
 * that holds them while focus is lost. Without a live activity, each method returns without acting
 * and isReady gives false.
 */
package com.up.ads.unity;

import android.app.Activity;

import com.up.ads.UPRewardVideoAd;
import com.up.ads.wrapper.video.UPRewardVideoAdListener;
import com.up.ads.wrapper.video.UPRewardVideoLoadCallback;

import java.lang.ref.WeakReference;

/**
 * Unity 激励视频管理：驱动 UPRewardVideoAd，事件经回调发给游戏，消息为游戏传入的广告模式。
 */
public class RewardVideoManager {
    public static final String EVENT_LOAD_SUCCESS = "reward_didloadsuccess";
    public static final String EVENT_LOAD_FAIL = "reward_didloadfail";
    public static final String EVENT_DISPLAYED = "reward_didopen";
    public static final String EVENT_CLICKED = "reward_didclick";
    public static final String EVENT_REWARD = "reward_didgivenreward";
    public static final String EVENT_NO_REWARD = "reward_didabandonreward";
    public static final String EVENT_CLOSED = "reward_didclose";

    private static RewardVideoManager sInstance;

    private WeakReference<Activity> mGameActivity;
    /**
     * Holds the pending queue, so focus changes must come in through onApplicationFocus.
     */
    private final GameEventSender mSender = new GameEventSender();

    public static synchronized RewardVideoManager getInstance() {
        if (sInstance == null) {
            sInstance = new RewardVideoManager();
        }
        return sInstance;
    }

    public void setGameActivity(Activity activity) {
        mGameActivity = new WeakReference<>(activity);
    }

    public void setPolyProxyCallback(PolyProxyCallback polyProxyCallback) {
        mSender.setPolyProxyCallback(polyProxyCallback);
    }

    /**
     * 失去焦点期间的事件在重新获得焦点时发出。
     */
    public void onApplicationFocus(boolean hasFocus) {
        mSender.onApplicationFocus(hasFocus);
    }

    /**
     * 加载激励视频，成功或失败时通知游戏。
     */
    public void setLoadCallback() {
        UPRewardVideoAd ad = getAd();
        if (ad == null) {
            return;
        }
        ad.load(new UPRewardVideoLoadCallback() {
            @Override
            public void onLoadSuccessed() {
                // Load events have an empty message because a load is not tied to any mode.
                mSender.send(EVENT_LOAD_SUCCESS, "RewardVideo load success", "");
            }

            @Override
            public void onLoadFailed() {
                mSender.send(EVENT_LOAD_FAIL, "RewardVideo load failed", "");
            }
        });
    }

    public boolean isReady() {
        UPRewardVideoAd ad = getAd();
        return ad != null && ad.isReady();
    }

    public void showVideo(final String mode) {
        UPRewardVideoAd ad = getAd();
        if (ad == null) {
            return;
        }
        // The listener is replaced on each showVideo call, so later events carry the newest mode.
        // It is set before show, so it is in place for the first playback event.
        ad.setUpVideoAdListener(new UPRewardVideoAdListener() {
            @Override
            public void onVideoAdDisplayed() {
                mSender.send(EVENT_DISPLAYED, "RewardVideo displayed", mode);
            }

            @Override
            public void onVideoAdClicked() {
                mSender.send(EVENT_CLICKED, "RewardVideo clicked", mode);
            }

            @Override
            public void onVideoAdReward() {
                mSender.send(EVENT_REWARD, "RewardVideo reward given", mode);
            }

            @Override
            public void onVideoAdDontReward(String reason) {
                // The SDK's reason becomes the state field, unlike the fixed texts of the other
                // events.
                mSender.send(EVENT_NO_REWARD, reason, mode);
            }

            @Override
            public void onVideoAdClosed() {
                mSender.send(EVENT_CLOSED, "RewardVideo closed", mode);
            }
        });
        ad.show(mode);
    }

    /**
     * The report methods pass positionId straight to the SDK and send no game events.
     */
    public void reportShowDid(String positionId) {
        UPRewardVideoAd ad = getAd();
        if (ad != null) {
            ad.reportPluginShowDid(positionId);
        }
    }

    public void reportClick(String positionId) {
        UPRewardVideoAd ad = getAd();
        if (ad != null) {
            ad.reportRDRewardClick(positionId);
        }
    }

    public void reportGiven(String positionId) {
        UPRewardVideoAd ad = getAd();
        if (ad != null) {
            ad.reportRDRewardGiven(positionId);
        }
    }

    public void reportClose(String positionId) {
        UPRewardVideoAd ad = getAd();
        if (ad != null) {
            ad.reportRDRewardClose(positionId);
        }
    }

    public void reportCancel(String positionId) {
        UPRewardVideoAd ad = getAd();
        if (ad != null) {
            ad.reportRDRewardCancel(positionId);
        }
    }

    /**
     * 没有游戏 Activity 时为 null。
     */
    private UPRewardVideoAd getAd() {
        // The activity serves only to reach the shared instance, and a collected activity turns
        // every caller into a no-op.
        Activity activity = mGameActivity == null ? null : mGameActivity.get();
        return activity == null ? null : UPRewardVideoAd.getInstance(activity);
    }
}
