/*
 * Builds an event with a name and string parameters, logs it through UpAnalysis, and can post it
 * to a server on TaskScheduler with retries. Two static maps are shared by all instances:
 * commonParams, which every new reporter copies on construction, and deviceParams, which a
 * reporter takes only through withDeviceParams. The parameters are encoded and posted to a URL
 * built from the app id and key in commonParams. Only a result code of 200 ends the retries.
 */
package com.up.ads.uff3f.advertising;

import android.content.Context;
import android.text.TextUtils;

import com.sm.up.decode.UpDecode;
import com.up.ads.UpBaseSdk;
import com.up.ads.uff3f.decode.CharsetConfig;
import com.up.ads.tool.AccessPrivacyInfoManager;
import com.up.ads.tool.http.HttpClient;
import com.up.ads.tool.http.UrlQuery;
import com.up.channel.ChannelConfig;
import com.up.channel.UpAnalysis;
import com.up.channel.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class EventReporter {
    private String eventName;
    /**
     * Per instance; it starts as a copy of commonParams, and the async post later adds the event
     * name to it.
     */
    private Map<String, String> params = new ConcurrentHashMap<String, String>();
    public static final Map<String, String>  commonParams = new ConcurrentHashMap<String, String>();
    public static final Map<String, String>  deviceParams = new ConcurrentHashMap<String, String>();
    private int retryCount;

    /**
     * Refreshes commonParams first so the copy taken next holds the current app, user, open and ad
     * IDs.
     */
    private EventReporter() {
        collectDeviceParams();
        addParams(commonParams);
    }


    public static EventReporter create() {
        return new EventReporter();
    }

    /**
     * Builds a new reporter on each call; no instance is shared.
     */
    public static EventReporter getInstance() {
        return create();
    }

    public EventReporter setEventName(String name) {
    	eventName = name;
        return this;
    }

    /**
     * Skips empty keys and null values; later entries overwrite earlier ones with the same key.
     */
    public EventReporter addHashParams(HashMap<String, String> params) {
        if (params != null) {
            for (String key : params.keySet()) {
                if (!TextUtils.isEmpty (key) && params.get (key) != null) {
                    this.params.put (key, params.get(key));
                }
            }
        }
        return this;
    }

    public EventReporter addParams(Map<String, String> map) {
        if (map != null) {
            for (String key : map.keySet()) {
                if (!TextUtils.isEmpty (key) && map.get (key) != null) {
                    params.put (key, map.get(key));
                }
            }

        }
        return this;
    }

    /**
     * Does nothing without an event name or a context; a failure in logging also skips the async
     * post.
     */
    public void reportEvent(boolean asyncReport) {
        if (TextUtils.isEmpty(eventName)) {
            return;
        }
        Context context = UpBaseSdk.getContext();
        if (context == null) {
            return;
        }
        try {
            UpAnalysis.log(context, eventName, params);
            if(asyncReport){
                reportAsync(eventName);
            }
        }
        catch (Throwable  e){
        }

    }


    public EventReporter withDeviceParams() {
        // deviceParams is refreshed before the copy, so the values are current at this call.
        fillDeviceParams();
        addParams(deviceParams);
        return this;
    }

    private void reportAsync(final String eventName) {
        final Runnable reportTask = new Runnable() {
            @Override
            public void run() {
                if (!Util.isNetworkAvailable(UpBaseSdk.getContext())) {
                    // network is not available, try later.
                    scheduleRetry(eventName);
                    return;
                }
                // Filtered names are dropped without a retry, even though a network check has
                // already passed.
                if(eventName == null
                        || eventName.contains(CharsetConfig.FILTER_TOKEN_A)
                        || eventName.contains(CharsetConfig.FILTER_TOKEN_B)){
                    return;
                }
                // The event name also travels inside the posted parameters under this key.
                params.put(CharsetConfig.KEY_REPORT_DATA,eventName);
                String responseData = postParams(params);
                if (!TextUtils.isEmpty(responseData)) {
                    try {
                        JSONObject json = new JSONObject(responseData);
                        if (json.has(CharsetConfig.KEY_RESULT_CODE)) {
                            int resultCode = json.optInt(CharsetConfig.KEY_RESULT_CODE);
                            if (resultCode == 200) {
                                return;
                            }
                        }
                        // A reply without a result code, or with any code other than 200, is
                        // retried; a reply that is not JSON falls through to the retry below.
                        scheduleRetry(eventName);
                        return;
                    } catch (JSONException e) { /* empty */ }
                }

                scheduleRetry(eventName);
            }
        };
        TaskScheduler.post(reportTask);
    }


    /**
     * Removes the seven keys that fillDeviceParams adds only after privacy info is accepted.
     */
    public static void removeSessionParams() {
        try {
            deviceParams.remove(CharsetConfig.KEY_PRIVACY_ID);
            deviceParams.remove(CharsetConfig.KEY_LANGUAGE);
            deviceParams.remove(CharsetConfig.KEY_TIME_ZONE);
            deviceParams.remove(CharsetConfig.KEY_SCREEN_SIZE);
            deviceParams.remove(CharsetConfig.KEY_DENSITY);
            deviceParams.remove(CharsetConfig.KEY_CONNECTION);
            deviceParams.remove(CharsetConfig.KEY_NOTIFICATION_ENABLED);
        }
        catch (Throwable t){

        }
    }

    public static void collectDeviceParams() {
        try {
            Context context = UpBaseSdk.getContext();
            putCommonParam(CharsetConfig.KEY_APP_ID, DeviceInfo.getAppId(context));
            putCommonParam(CharsetConfig.KEY_USER_ID, UpAnalysis.getUserId(context));
            putCommonParam(CharsetConfig.KEY_OPEN_ID, UpAnalysis.getOpenId(context));
            putCommonParam(CharsetConfig.KEY_AD_ID, DeviceInfo.getAdId(context));
        }
        catch (Throwable t){

        }
    }

    public static void fillDeviceParams() {
        try {
            Context context = UpBaseSdk.getContext();
            putDeviceParam(CharsetConfig.KEY_PLATFORM, CharsetConfig.PLATFORM_ANDROID);
            putDeviceParam(CharsetConfig.KEY_VERSION_CODE, DeviceInfo.getVersionCode(context) + "");
            putDeviceParam(CharsetConfig.KEY_OS_VERSION, DeviceInfo.getOsVersion(context));
            putDeviceParam(CharsetConfig.KEY_MODEL, DeviceInfo.getModel(context));
            putDeviceParam(CharsetConfig.KEY_NETWORK, DeviceInfo.getNetworkType(context));
            putDeviceParam(CharsetConfig.KEY_CARRIER, DeviceInfo.getCarrier(context));

            // Without acceptance these keys are not added, but values put by an earlier call stay
            // until removeSessionParams.
            if (AccessPrivacyInfoManager.isPrivacyInfoAccepted(context)) {
                putDeviceParam(CharsetConfig.KEY_PRIVACY_ID, DeviceInfo.getPrivacyId(context));
                putDeviceParam(CharsetConfig.KEY_LANGUAGE, DeviceInfo.getLanguage());
                putDeviceParam(CharsetConfig.KEY_TIME_ZONE, DeviceInfo.getTimeZone());
                putDeviceParam(CharsetConfig.KEY_SCREEN_SIZE, DeviceInfo.getScreenSize());
                putDeviceParam(CharsetConfig.KEY_DENSITY, DeviceInfo.getDensity(context));
                putDeviceParam(CharsetConfig.KEY_CONNECTION, DeviceInfo.getConnection(context));
                putDeviceParam(CharsetConfig.KEY_NOTIFICATION_ENABLED, DeviceInfo.isNotificationEnabled(context) ? "1" : "0");
            }
            putDeviceParam(CharsetConfig.KEY_SDK_INFO, DeviceInfo.getSdkInfo(context));
            putDeviceParam(CharsetConfig.KEY_ABI, DeviceInfo.getAbi(context));
        }
        catch (Throwable t){

        }
    }

    /**
     * Ignores empty keys and null values, so a getter that returns null leaves any old value in
     * place.
     */
    public static void putDeviceParam(String key, String value) {
        try {
            if (!TextUtils.isEmpty(key) && value != null) {
                deviceParams.put(key, value);
            }
        }
        catch (Throwable t){

        }
    }



    private void scheduleRetry(final String eventName) {
        // The count belongs to the instance and is never reset, so it caps all retries of this
        // reporter; delays run 3000, 6000 and 9000 ms and the fourth failure stops.
        retryCount++;
        if (retryCount > 3) {
            return;
        }
        TaskScheduler.postDelayed(new Runnable() {
            @Override
            public void run() {
                reportAsync(eventName);
            }
        }, retryCount * 3000);
    }

    /**
     * Removes the ad ID from the shared map and from stored config, so the next
     * collectDeviceParams reads it afresh.
     */
    public static void resetIdentity() {
        try {
            Context context = UpBaseSdk.getContext();
            commonParams.remove(CharsetConfig.KEY_AD_ID);
            ConfigStore.remove(context, CharsetConfig.AD_ID_KEY);
        }
        catch (Throwable t){

        }
    }

    public static void putCommonParam(String key, String value) {
        try {
            if (!TextUtils.isEmpty(key) && value != null) {
                commonParams.put(key, value);
            }
        }
        catch (Throwable t){

        }
    }

    private String postParams(Map<String, String> action) {
        String response = "";
        try {
            // The query string is encoded with UpDecode before it is posted.
            String params = new UrlQuery().addParams(action).toString();
            params = UpDecode.encodeTextForString(params, null);

            // The app id and key are read from commonParams; a missing key is appended as the text
            // "null".
            String url = ChannelConfig.getApiBaseUrl()
                    + CharsetConfig.URL_PREFIX
                    + commonParams.get(CharsetConfig.KEY_APP_ID)
                    + CharsetConfig.URL_MIDDLE
                    + commonParams.get(CharsetConfig.KEY_APP_KEY);

            response = HttpClient.post(url, params, null);
        } catch (Throwable t) {
        }
        // Any failure leaves "", which reportAsync treats as a failed post and retries.
        return response;
    }

    /**
     * msg is not read here; trackEvent has already stored it in params.
     */
    private void logEvent(String msg) {
        Context context = UpBaseSdk.getContext();
        if (context == null) {
            return;
        }
        try {
            UpAnalysis.log(context, eventName, params);
        }
        catch (Throwable  e){

        }

    }

    /**
     * Replaces the event name with the default and stores msg as a parameter. It only logs
     * locally and sends nothing.
     */
    public void trackEvent(String msg) {
        
        eventName = CharsetConfig.DEFAULT_EVENT_NAME;
        if (msg != null) {
            params.put(CharsetConfig.KEY_MESSAGE, msg);
        }

        logEvent(msg);
    }

    public void reportIfOpen() {
        // Always logs locally; posts to the server only when UpBaseSdk reports that open reporting
        // is on.
        this.reportEvent(UpBaseSdk.isOpenReporting());
    }

    public void report() {
        send();
    }

    public void send() {
        reportEvent(true);
    }

    public void logError(String msg) {
        trackEvent(msg);
    }

    /**
     * Writes to the shared commonParams, so only reporters created afterwards copy the value.
     */
    public static void putParam(String key, String value) {
        putCommonParam(key, value);
    }
}
