/*
 * Stand-in for MoPub's rewarded videos (com.mopub.mobileads.MoPubRewardedVideos): a load succeeds;
 * a show reports the video started, then completed and closed (played to the end) on the main looper.
 */
package com.mopub.mobileads;

import android.util.Log;

import com.mopub.common.MoPubReward;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class MoPubRewardedVideos {
    private static final Set<String> loaded = new HashSet<>();
    private static MoPubRewardedVideoListener listener;

    public static void setRewardedVideoListener(MoPubRewardedVideoListener videoListener) {
        listener = videoListener;
    }

    /**
     * No request is made and onRewardedVideoLoadFailure is never called here; in MoPub a load can
     * fail and reports it through that callback.
     */
    public static void loadRewardedVideo(String adUnitId) {
        MoPubRewardedVideoManager.handler.post(() -> {
            loaded.add(adUnitId);
            if (listener != null) listener.onRewardedVideoLoadSuccess(adUnitId);
        });
    }

    public static boolean hasRewardedVideo(String adUnitId) {
        return loaded.contains(adUnitId);
    }

    public static void showRewardedVideo(String adUnitId) {
        if (!loaded.remove(adUnitId)) return;
        Log.i("MoPub", "rewarded video " + adUnitId + " on screen");
        if (listener != null) listener.onRewardedVideoStarted(adUnitId);
        MoPubRewardedVideoManager.handler.post(() -> {
            if (listener == null) return;
            listener.onRewardedVideoCompleted(Collections.singleton(adUnitId), new MoPubReward());
            listener.onRewardedVideoClosed(adUnitId);
        });
    }
}
