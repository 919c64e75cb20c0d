package com.dorrarex.SDK;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Records download events (13 success, 14 failure) with their parameters in the log.
 */
public class EventReporter {
    public static void report(String tag, HashMap<String, Object> params, int type) {
        Logger.info(tag, "event %d %s", type, new JSONObject(params));
    }
}
