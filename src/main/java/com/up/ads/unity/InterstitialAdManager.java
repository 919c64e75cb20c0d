/*
 * Bridges the game to interstitial ads keyed by a mode string. getAd lazily builds one
 * UPInterstitialAd per mode from the current game activity and wires its display, click and close
 * listener. show, isReady, setCallbackAt and the report methods all go through getAd. Every event
 * reaches the game via a GameEventSender, so events arriving while the app lacks focus are held
 * until focus returns.
 */
package com.up.ads.unity;

import android.app.Activity;

import com.up.ads.UPInterstitialAd;
import com.up.ads.wrapper.interstitial.UPInterstitialAdListener;
import com.up.ads.wrapper.interstitial.UPInterstitialLoadCallback;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Unity 插屏广告管理：每个广告模式一个 UPInterstitialAd，事件经回调发给游戏。
 */
public class InterstitialAdManager {
    public static final String EVENT_LOAD_SUCCESS = "interstitial_didloadsuccess";
    public static final String EVENT_LOAD_FAIL = "interstitial_didloadfail";
    public static final String EVENT_DISPLAYED = "interstitial_didshow";
    public static final String EVENT_CLICKED = "interstitial_didclick";
    public static final String EVENT_CLOSED = "interstitial_didclose";

    private static InterstitialAdManager sInstance;

    private WeakReference<Activity> mGameActivity;
    /**
     * Owns the pending-event queue, so focus changes must be passed in through onApplicationFocus.
     */
    private final GameEventSender mSender = new GameEventSender();
    /**
     * Keeps one ad per mode for the manager's lifetime and is guarded by its own monitor inside
     * getAd.
     */
    private final Map<String, UPInterstitialAd> mAds = new HashMap<>();

    public static synchronized InterstitialAdManager getInstance() {
        if (sInstance == null) {
            sInstance = new InterstitialAdManager();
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
     * Does nothing when no ad can be had for the mode, that is, when none is cached and no live
     * activity exists.
     */
    public void show(String mode) {
        UPInterstitialAd ad = getAd(mode);
        if (ad != null) {
            ad.show();
        }
    }

    public boolean isReady(String mode) {
        UPInterstitialAd ad = getAd(mode);
        // Gives false rather than failing when no ad can be created.
        return ad != null && ad.isReady();
    }

    /**
     * 为该模式的插屏设置加载回调，加载成功或失败时通知游戏。
     */
    public void setCallbackAt(String mode) {
        UPInterstitialAd ad = getAd(mode);
        if (ad == null) {
            return;
        }
        // Each call starts a new load, and the load events carry the placement reported by the
        // SDK, not the mode.
        ad.load(new UPInterstitialLoadCallback() {
            @Override
            public void onLoadSuccessed(String placement) {
                send(EVENT_LOAD_SUCCESS, "Interstitial load success", placement);
            }

            @Override
            public void onLoadFailed(String placement) {
                send(EVENT_LOAD_FAIL, "Interstitial load failed", placement);
            }
        });
    }

    /**
     * The report methods use positionId as the mode key, so a position not seen before creates and
     * caches a new ad for it.
     */
    public void reportClick(String positionId, String channel) {
        UPInterstitialAd ad = getAd(positionId);
        if (ad != null) {
            ad.reportILDidClick(channel);
        }
    }

    public void reportShowDid(String positionId, String channel) {
        UPInterstitialAd ad = getAd(positionId);
        if (ad != null) {
            ad.reportILDidShow(channel);
        }
    }

    public void reportClose(String positionId, String channel) {
        UPInterstitialAd ad = getAd(positionId);
        if (ad != null) {
            ad.reportILDidClose(channel);
        }
    }

    /**
     * 取该模式的插屏，没有时用当前游戏 Activity 创建；没有 Activity 时为 null。
     */
    private UPInterstitialAd getAd(final String mode) {
        synchronized (mAds) {
            UPInterstitialAd ad = mAds.get(mode);
            // A cached ad is returned even after the activity is gone, because only creation needs
            // the activity.
            Activity activity = mGameActivity == null ? null : mGameActivity.get();
            if (ad == null && activity != null) {
                ad = new UPInterstitialAd(activity, mode);
                ad.setUpInterstitialAdListener(new UPInterstitialAdListener() {
                    @Override
                    public void onDisplayed() {
                        // Listener events carry the mode as their message.
                        send(EVENT_DISPLAYED, "Interstitial displayed", mode);
                    }

                    @Override
                    public void onClicked() {
                        send(EVENT_CLICKED, "Interstitial clicked", mode);
                    }

                    @Override
                    public void onClosed() {
                        send(EVENT_CLOSED, "Interstitial closed", mode);
                    }
                });
                mAds.put(mode, ad);
            }
            return ad;
        }
    }

    private void send(String event, String state, String message) {
        mSender.send(event, state, message);
    }
}
