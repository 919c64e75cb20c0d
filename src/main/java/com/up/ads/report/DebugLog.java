package com.up.ads.report;

import android.util.Log;

import com.up.ads.core.settings.AdSettings;

/**
 * Debug log of ad placements: each line names the step, the placement, the unit (or affiliate
 * info), the message and the request id.
 */
public class DebugLog {
    private static final String TAG = "AdsSdk_debug";

    public static boolean isEnabled() {
        return AdSettings.Debug.enabled;
    }

    public static void log(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void logInfo(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void logSend(String msg) {
        log("send: " + msg);
    }

    public static void logReceive(String msg) {
        log("receive: " + msg);
    }

    public static void logWarn(String msg, String placementId) {
        Log.w(TAG, "[" + placementId + "] " + msg);
    }

    public static void logPlacement(String msg, String placementId) {
        log("[" + placementId + "] " + msg);
    }

    public static void logInfo(boolean isVideo, String placementId, String unitId, String msg, String sourceName) {
        step("info", isVideo, placementId, unitId, msg, sourceName);
    }

    public static void logProgress(boolean isVideo, String placementId, String unitId, String msg, String sourceName) {
        step("progress", isVideo, placementId, unitId, msg, sourceName);
    }

    public static void logError(boolean isVideo, String placementId, String unitId, String msg, String sourceName) {
        Log.e(TAG, line("error " + kind(isVideo), placementId, unitId, msg, sourceName));
    }

    public static void logConfigMissing(boolean isVideo, String placementId, String unitId, String msg, String requestId) {
        Log.w(TAG, line("config missing " + kind(isVideo), placementId, unitId, msg, requestId));
    }

    public static void logOpened(String placementId, String unit, String msg, String requestId) {
        log(line("opened", placementId, unit, msg, requestId));
    }

    public static void logClicked(String placementId, String unit, String msg, String requestId) {
        log(line("clicked", placementId, unit, msg, requestId));
    }

    public static void logClosed(String placementId, String unit, String msg, String requestId) {
        log(line("closed", placementId, unit, msg, requestId));
    }

    public static void logShow(String placementId, String unit, String msg, String requestId) {
        log(line("show", placementId, unit, msg, requestId));
    }

    public static void logClick(String placementId, String unit, String msg, String requestId) {
        log(line("click", placementId, unit, msg, requestId));
    }

    public static void logClose(String placementId, String unit, String msg, String requestId) {
        log(line("close", placementId, unit, msg, requestId));
    }

    public static void logPlay(String placementId, String unit, String msg, String requestId) {
        log(line("play", placementId, unit, msg, requestId));
    }

    public static void logReward(String placementId, String unit, String msg, String requestId) {
        log(line("reward", placementId, unit, msg, requestId));
    }

    public static void logNoReward(String placementId, String unit, String msg, String requestId) {
        log(line("no reward", placementId, unit, msg, requestId));
    }

    public static void logRDRewardGiven(String placementId, String unit, String msg, String requestId) {
        log(line("rd reward given", placementId, unit, msg, requestId));
    }

    public static void logRDRewardClick(String placementId, String unit, String msg, String requestId) {
        log(line("rd reward click", placementId, unit, msg, requestId));
    }

    public static void logRDRewardClose(String placementId, String unit, String msg, String requestId) {
        log(line("rd reward close", placementId, unit, msg, requestId));
    }

    public static void logRDRewardCancel(String placementId, String unit, String msg, String requestId) {
        log(line("rd reward cancel", placementId, unit, msg, requestId));
    }

    public static void logPluginShow(String placementId, String unit, String msg, String requestId) {
        log(line("plugin show", placementId, unit, msg, requestId));
    }

    public static void logPluginShowDid(String placementId, String unit, String msg, String requestId) {
        log(line("plugin shown", placementId, unit, msg, requestId));
    }

    public static void logInfo(String placementId, String unit, String msg) {
        log(line("banner info", placementId, unit, msg, null));
    }

    public static void logDebug(String placementId, String unit, String msg) {
        log(line("banner debug", placementId, unit, msg, null));
    }

    public static void logWarning(String placementId, String unit, String msg) {
        Log.w(TAG, line("banner warning", placementId, unit, msg, null));
    }

    private static void step(String step, boolean isVideo, String placementId, String unitId, String msg, String sourceName) {
        log(line(step + " " + kind(isVideo), placementId, unitId, msg, sourceName));
    }

    private static String kind(boolean isVideo) {
        return isVideo ? "rewardvideo" : "interstitial";
    }

    private static String line(String step, String placementId, String unit, String msg, String tail) {
        return step + " [" + placementId + "] [" + unit + "] " + msg + " (" + tail + ")";
    }
}
