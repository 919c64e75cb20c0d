/*
 * Turns one batch of event records plus device info into a JSON payload and posts it on a
 * background task. It tells the worker when the attempt ends through ReportListener. The sending
 * flag marks a batch in flight, and the worker will not start another send while it is set. If a
 * post fails while offline, the batch is held and a connectivity receiver re-sends it when the
 * network returns, up to 3 times.
 */
package com.up.ads.report;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.up.ads.UPAdsSdk;
import com.up.ads.strings.AdKeys;
import com.up.ads.tool.http.HttpClient;
import com.up.ads.uff3f.advertising.TaskScheduler;
import com.up.channel.ChannelConfig;
import com.up.channel.Util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ReportSender {

    ReportListener listener;
    /**
     * Set in send and cleared only when an attempt finishes or gives up. It stays true while
     * waiting for the network, which holds back the worker's flushes.
     */
    boolean sending;
    /**
     * Cleared by the receiver before it re-sends, so repeated connectivity broadcasts cause only
     * one resend per failure.
     */
    boolean retryPending;
    /**
     * Created on the first offline failure and registered on the application context. Later
     * retries reuse it.
     */
    BroadcastReceiver networkReceiver;

    /**
     * Counts offline failures for the current payload and is reset by send.
     */
    private int retryCount;
    private String payload;

    private JSONObject basicJson(DeviceInfo info) {
        JSONObject obj = null;
        try {
            obj = new JSONObject();
            obj.put("pkg", info.packageName);
            obj.put("sta_token", info.staToken);
            obj.put("open_id", info.openId);
            obj.put(AdKeys.deviceKey, info.deviceId);
            obj.put("android_id", info.androidId);
            obj.put("os", info.os);
            obj.put("display", info.display);
            obj.put("model", info.model);
            obj.put("brand", info.brand);
            obj.put("sys_ver", info.sysVersion);
            obj.put("ver_name", info.versionName);
            obj.put("sdk_version", info.sdkVersion);
        } catch (JSONException e) {
            e.printStackTrace();
            obj = null;
        }
        return obj;
    }

    private JSONObject eventJson(EventRecord record) {
        JSONObject obj = null;
        try {
            obj = new JSONObject();
            obj.put(AdKeys.nameKey, record.name);
            obj.put(AdKeys.valueKey, record.value);
            obj.put(AdKeys.tokenKey, record.token);
            obj.put(AdKeys.extraDataKey, record.extraData);
            obj.put(AdKeys.timeKey, record.time);
            obj.put(AdKeys.extraKey, record.extra);
        } catch (JSONException e) {
            e.printStackTrace();
            obj = null;
        }
        return obj;
    }

    private void sendReport() {
        // The payload is null when JSON building failed. The batch is abandoned, and the listener
        // is told that nothing was attempted.
        if (this.payload == null) {
            sending = false;
            this.listener.onStateChanged(false);
            return;
        }

        TaskScheduler.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The base address comes from a system property, with a built-in default when
                    // the property is unset.
                    HttpClient.post(System.getProperty(ChannelConfig.API_PROPERTY, "https://reports.example") + "/adinforeport", payload, null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                    // offline: retry up to 3 times once the network is back
                    if (!Util.isNetworkAvailable(UPAdsSdk.getContext())) {
                        retryCount += 1;
                        if (retryCount <= 3) {
                            retryPending = true;
                            if (networkReceiver == null) {
                                registerNetworkReceiver();
                            }
                            return;
                        }
                    }
                }
                // Reached after a success or a final failure. Either way the listener schedules
                // the worker's next flush.
                sending = false;
                listener.onStateChanged(true);
            }
        });
    }

    private String buildPayload(DeviceInfo info, ArrayList<EventRecord> records) {
        String result = null;

        try {
            JSONObject root = new JSONObject();
            root.put("basic_id", basicJson(info));

            JSONArray eventsArray = new JSONArray();
            for (EventRecord record : records) {
                eventsArray.put(eventJson(record));
            }
            root.put(AdKeys.eventsKey, eventsArray);

            result = root.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    private void registerNetworkReceiver() {
        if (networkReceiver == null) {
            networkReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // Reacts only while a retry is pending and the network is really available, so
                    // broadcasts about a network going down are ignored.
                    if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action) &&
                            Util.isNetworkAvailable(UPAdsSdk.getContext()) && retryPending) {
                        retryPending = false;
                        sendReport();
                    }
                }
            };

            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            UPAdsSdk.getContext().getApplicationContext().registerReceiver(networkReceiver, filter);
        }
    }

    /**
     * Resets the retry state for each new batch, so counts from a previous payload never carry
     * over.
     */
    void send(DeviceInfo info, ArrayList<EventRecord> records) {
        sending = true;
        payload = buildPayload(info, records);
        retryCount = 0;
        retryPending = false;
        sendReport();
    }
}
