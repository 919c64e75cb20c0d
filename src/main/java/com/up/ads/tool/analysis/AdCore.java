package com.up.ads.tool.analysis;

import android.content.Context;
import android.text.TextUtils;

import com.up.ads.device.DeviceUtils;
import com.up.ads.tool.AdLog;
import com.up.ads.uff3f.advertising.DeviceInfo;

import java.util.List;
import java.util.Map;

/**
 * Built-in analytics, used when no analysis SDK is present: keeps the app's product id and channel
 * from init, logs events locally and answers the ids from the device. The user id is the
 * customer id once set, otherwise the open id. After disablePrivacyAccess the advertising and
 * device ids are no longer given out.
 */
public class AdCore {
    private static String productId = "";
    private static String channel = "";
    private static String customerId = "";
    private static boolean privacyDisabled;

    public static void init(Context context, String appId, String appKey, String channelName) {
        productId = appId;
        channel = channelName;
        AdLog.i("analysis core: product " + productId + ", channel " + channel);
    }

    public static void onEvent(String event) {
        AdLog.i("analysis event: " + event);
    }

    public static void count(String event) {
        AdLog.i("analysis count: " + event);
    }

    public static void onEventValue(String event, String value) {
        AdLog.i("analysis event: " + event + " = " + value);
    }

    public static void onEventList(String event, List<Map<String, String>> values) {
        AdLog.i("analysis event: " + event + " " + values);
    }

    public static void onEventMap(String event, Map<String, String> values) {
        AdLog.i("analysis event: " + event + " " + values);
    }

    public static void disablePrivacyAccess() {
        privacyDisabled = true;
    }

    public static void setDebugMode(boolean enabled) {
        AdLog.i("analysis debug mode: " + enabled);
    }

    public static String getAId(Context context) {
        return privacyDisabled ? "" : DeviceUtils.getAdvertisingId(context);
    }

    public static String getDId(Context context) {
        return privacyDisabled ? "" : DeviceInfo.getDeviceId(context);
    }

    public static String getOpenId(Context context) {
        return DeviceUtils.getOpenId();
    }

    public static String getProductId() {
        return productId;
    }

    public static String getCustomerId() {
        return customerId;
    }

    public static void setCustomerId(String id) {
        customerId = id;
    }

    public static String getUserId() {
        return TextUtils.isEmpty(customerId) ? DeviceUtils.getOpenId() : customerId;
    }
}
