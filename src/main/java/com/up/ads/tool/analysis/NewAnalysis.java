/*
 * Forwards each call to a static method of the same name on a class named by CharsetConfig,
 * through Analytics.call. That call invokes, with no instance, the first public method with the
 * same name and argument count, whatever its parameter types. Any failure, from a missing class to
 * an exception inside the method, comes back as IllegalStateException. Getters pass the result
 * through Analytics.text, so null stays null and anything else becomes its toString.
 */
package com.up.ads.tool.analysis;

import android.content.Context;

import com.up.ads.uff3f.decode.CharsetConfig;

import java.util.List;
import java.util.Map;

/**
 * The new analysis SDK (CharsetConfig.NEW_ANALYSIS_CLASS), outside code called by name; use it only
 * when that class exists.
 */
public class NewAnalysis {
    /**
     * Only the name is kept, so Class.forName runs again on every call.
     */
    private static final String SDK = CharsetConfig.NEW_ANALYSIS_CLASS;

    public static void init(Context context, String appId, String appKey) {
        Analytics.call(SDK, "init", context, appId, appKey);
    }

    public static void onEvent(String event) {
        Analytics.call(SDK, "onEvent", event);
    }

    public static void onEventValue(String event, String value) {
        Analytics.call(SDK, "onEventValue", event, value);
    }

    public static void onEventList(String event, List<Map<String, String>> values) {
        Analytics.call(SDK, "onEventList", event, values);
    }

    public static void onEventMap(String event, Map<String, String> values) {
        Analytics.call(SDK, "onEventMap", event, values);
    }

    public static void disablePrivacyAccess() {
        Analytics.call(SDK, "disablePrivacyAccess");
    }

    public static void setDebugMode(boolean enabled) {
        // The boolean is boxed for the varargs call, and reflection unboxes it again if the target
        // takes a primitive.
        Analytics.call(SDK, "setDebugMode", enabled);
    }

    public static void setCustomerId(String id) {
        Analytics.call(SDK, "setCustomerId", id);
    }

    public static String getAId(Context context) {
        return Analytics.text(Analytics.call(SDK, "getAId", context));
    }

    public static String getDId(Context context) {
        return Analytics.text(Analytics.call(SDK, "getDId", context));
    }

    public static String getOpenId(Context context) {
        return Analytics.text(Analytics.call(SDK, "getOpenId", context));
    }

    public static String getCustomerId() {
        return Analytics.text(Analytics.call(SDK, "getCustomerId"));
    }

    public static String getUserId() {
        return Analytics.text(Analytics.call(SDK, "getUserId"));
    }

    public static String getProductId() {
        return Analytics.text(Analytics.call(SDK, "getProductId"));
    }
}
