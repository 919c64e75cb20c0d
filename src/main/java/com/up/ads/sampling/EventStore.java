/*
 * Queues named string-map events as one JSON array in ConfigStore until they can be sent, then
 * replays and clears it. store appends to that array, and sendCachedEvents removes it and hands
 * each entry to EventReporter. Both methods lock the class, so an append never falls between the
 * read and the removal.
 */
package com.up.ads.sampling;

import android.content.Context;
import android.text.TextUtils;

import com.up.ads.UPAdsSdk;
import com.up.ads.uff3f.advertising.ConfigStore;
import com.up.ads.uff3f.advertising.EventReporter;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps events raised before the SDK is initialised (in the settings store, so they survive a
 * restart) and sends them once it is.
 */
public class EventStore {
    private static final String KEY_CACHED_EVENTS = "up_ads_cached_events";

    /**
     * Reads, appends to and writes back the whole array. If the stored text is not a JSON array,
     * the exception is caught and logged, and the event is dropped.
     */
    public static synchronized void store(String name, HashMap<String, String> params) {
        Context context = UPAdsSdk.getContext();
        // Without a context the event is dropped and nothing is logged.
        if (context == null) {
            return;
        }
        try {
            String cached = ConfigStore.getValue(context, KEY_CACHED_EVENTS);
            JSONArray events = TextUtils.isEmpty(cached) ? new JSONArray() : new JSONArray(cached);
            events.put(new JSONObject().put("name", name).put("params", new JSONObject(params)));
            ConfigStore.putValue(context, KEY_CACHED_EVENTS, events.toString());
        } catch (Throwable e) {
            EventReporter.getInstance().logError("EventStore store: " + e.getMessage());
        }
    }

    public static synchronized void sendCachedEvents() {
        Context context = UPAdsSdk.getContext();
        String cached = context == null ? null : ConfigStore.getValue(context, KEY_CACHED_EVENTS);
        if (TextUtils.isEmpty(cached)) {
            return;
        }
        // The key is removed before parsing, so a bad entry stops the loop and the entries after
        // it are not sent again.
        ConfigStore.remove(context, KEY_CACHED_EVENTS);
        try {
            JSONArray events = new JSONArray(cached);
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.getJSONObject(i);
                JSONObject json = event.getJSONObject("params");
                HashMap<String, String> params = new HashMap<>();
                // Each entry's params are copied back into a HashMap, with every value read as a
                // string.
                for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                    String key = it.next();
                    params.put(key, json.getString(key));
                }
                EventReporter.getInstance().setEventName(event.getString("name")).addHashParams(params).send();
            }
        } catch (Throwable e) {
            EventReporter.getInstance().logError("EventStore sendCachedEvents: " + e.getMessage());
        }
    }
}
