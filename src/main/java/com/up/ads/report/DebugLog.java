/*
 * Writes one Android log line per ad step under a fixed tag and raises an AdsReporter event built
 * from the same pieces. Every public method only picks a log priority and a step label, then
 * forwards to entry, which does both. step and kind add the rewardvideo or interstitial suffix for
 * the placement-flow methods. The class keeps no state of its own, and entry never consults
 * isEnabled, so callers that honour the debug switch must check it first.
 */
package com.up.ads.report;

import android.util.Log;

import com.up.ads.core.settings.AdSettings;

/**
 * Debug log of ad placements: each line names the step, the placement, the unit (or affiliate
 * info), the message and the request id. While online reporting is on, each entry is also an
 * AdsReporter event (name = step, value = placement, token = request id or source, extra = unit
 * and message).
 */
public class DebugLog {
    /**
     * This tag is fixed and separate from AdLog's changeable tag, so these lines can be filtered
     * on their own.
     */
    private static final String TAG = "AdsSdk_debug";

    /**
     * Reads the switch from AdSettings on each call, so a change there takes effect at once.
     */
    public static boolean isEnabled() {
        return AdSettings.Debug.enabled;
    }

    /**
     * The message-only forms pass null for placement, unit and tail, and string concatenation
     * prints each of them as the text null.
     */
    public static void log(String msg) {
        entry(Log.DEBUG, "log", null, null, msg, null);
    }

    public static void logInfo(String msg) {
        entry(Log.INFO, "info", null, null, msg, null);
    }

    public static void logSend(String msg) {
        entry(Log.DEBUG, "send", null, null, msg, null);
    }

    public static void logReceive(String msg) {
        entry(Log.DEBUG, "receive", null, null, msg, null);
    }

    /**
     * Logs at WARN priority, and the placement is the only context kept.
     */
    public static void logWarn(String msg, String placementId) {
        entry(Log.WARN, "warn", placementId, null, msg, null);
    }

    public static void logPlacement(String msg, String placementId) {
        entry(Log.DEBUG, "placement", placementId, null, msg, null);
    }

    /**
     * Shares its name with the one-argument logInfo, but this overload logs at DEBUG, not INFO,
     * and labels the line info plus the ad kind.
     */
    public static void logInfo(boolean isVideo, String placementId, String unitId, String msg, String sourceName) {
        step("info", isVideo, placementId, unitId, msg, sourceName);
    }

    public static void logProgress(boolean isVideo, String placementId, String unitId, String msg, String sourceName) {
        step("progress", isVideo, placementId, unitId, msg, sourceName);
    }

    /**
     * Goes straight to entry instead of through step so it can log at ERROR; with isVideo true the
     * label reads error rewardvideo.
     */
    public static void logError(boolean isVideo, String placementId, String unitId, String msg, String sourceName) {
        entry(Log.ERROR, "error " + kind(isVideo), placementId, unitId, msg, sourceName);
    }

    /**
     * Here the tail is a request id, where the step methods pass a source name; both land in the
     * same slot and become the event token.
     */
    public static void logConfigMissing(boolean isVideo, String placementId, String unitId, String msg, String requestId) {
        entry(Log.WARN, "config missing " + kind(isVideo), placementId, unitId, msg, requestId);
    }

    public static void logOpened(String placementId, String unit, String msg, String requestId) {
        entry(Log.DEBUG, "opened", placementId, unit, msg, requestId);
    }

    public static void logClicked(String placementId, String unit, String msg, String requestId) {
        entry(Log.DEBUG, "clicked", placementId, unit, msg, requestId);
    }

    public static void logClosed(String placementId, String unit, String msg, String requestId) {
        entry(Log.DEBUG, "closed", placementId, unit, msg, requestId);
    }

    public static void logShow(String placementId, String unit, String msg, String requestId) {
        entry(Log.DEBUG, "show", placementId, unit, msg, requestId);
    }

    public static void logClick(String placementId, String unit, String msg, String requestId) {
        entry(Log.DEBUG, "click", placementId, unit, msg, requestId);
    }

    public static void logClose(String placementId, String unit, String msg, String requestId) {
        entry(Log.DEBUG, "close", placementId, unit, msg, requestId);
    }

    public static void logPlay(String placementId, String unit, String msg, String requestId) {
        entry(Log.DEBUG, "play", placementId, unit, msg, requestId);
    }

    public static void logReward(String placementId, String unit, String msg, String requestId) {
        entry(Log.DEBUG, "reward", placementId, unit, msg, requestId);
    }

    public static void logNoReward(String placementId, String unit, String msg, String requestId) {
        entry(Log.DEBUG, "no reward", placementId, unit, msg, requestId);
    }

    public static void logRDRewardGiven(String placementId, String unit, String msg, String requestId) {
        entry(Log.DEBUG, "rd reward given", placementId, unit, msg, requestId);
    }

    public static void logRDRewardClick(String placementId, String unit, String msg, String requestId) {
        entry(Log.DEBUG, "rd reward click", placementId, unit, msg, requestId);
    }

    public static void logRDRewardClose(String placementId, String unit, String msg, String requestId) {
        entry(Log.DEBUG, "rd reward close", placementId, unit, msg, requestId);
    }

    public static void logRDRewardCancel(String placementId, String unit, String msg, String requestId) {
        entry(Log.DEBUG, "rd reward cancel", placementId, unit, msg, requestId);
    }

    public static void logPluginShow(String placementId, String unit, String msg, String requestId) {
        entry(Log.DEBUG, "plugin show", placementId, unit, msg, requestId);
    }

    public static void logPluginShowDid(String placementId, String unit, String msg, String requestId) {
        entry(Log.DEBUG, "plugin shown", placementId, unit, msg, requestId);
    }

    /**
     * The three-argument banner forms have no request id, so their lines end with (null) and their
     * event token is null.
     */
    public static void logInfo(String placementId, String unit, String msg) {
        entry(Log.DEBUG, "banner info", placementId, unit, msg, null);
    }

    public static void logDebug(String placementId, String unit, String msg) {
        entry(Log.DEBUG, "banner debug", placementId, unit, msg, null);
    }

    public static void logWarning(String placementId, String unit, String msg) {
        entry(Log.WARN, "banner warning", placementId, unit, msg, null);
    }

    /**
     * Shared by the info and progress methods, and always at DEBUG priority.
     */
    private static void step(String step, boolean isVideo, String placementId, String unitId, String msg, String sourceName) {
        entry(Log.DEBUG, step + " " + kind(isVideo), placementId, unitId, msg, sourceName);
    }

    /**
     * With isVideo false, step("progress", false, ...) labels the line progress interstitial.
     */
    private static String kind(boolean isVideo) {
        return isVideo ? "rewardvideo" : "interstitial";
    }

    private static void entry(int priority, String step, String placementId, String unit, String msg, String tail) {
        // Line layout is step [placement] [unit] msg (tail); opened with placement p1, unit u1,
        // msg ok and tail r9 gives opened [p1] [u1] ok (r9).
        Log.println(priority, TAG, step + " [" + placementId + "] [" + unit + "] " + msg + " (" + tail + ")");
        // The event's extra repeats the bracketed unit and the message, the placement becomes the
        // event value, and the tail goes only into the token.
        AdsReporter.createEvent(step, placementId, tail, "[" + unit + "] " + msg);
    }
}
