/*
 * Parses one JSON object into a cached download record holding ids and a map of tracking URL
 * lists. Empty input returns null, and a JSONException is logged and also yields null.
 */
package com.evtatro.android_independent_video_sdk.model;

import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadCacheModel {
    public long sid;
    public String id;
    public String tr;
    public long cid;
    public Map<String, String[]> downloadTrackings; //下载追踪

    public static DownloadCacheModel parse(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }

        try {
            JSONObject item = new JSONObject(json);
            DownloadCacheModel model = new DownloadCacheModel();
            model.sid = item.optLong("sid");
            model.id = item.optString("id");
            model.tr = item.optString("tr");
            model.cid = item.optLong("cid");
            model.downloadTrackings = parseStringArrayMap(item, "download_trackings");

            return model;
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("----->DCacheModel", "parse:" + e.toString());
        }
        return null;
    }

    /**
     * optString renders a nested object as JSON text, which is parsed again; a missing key gives
     * "" and so a null map. Keys whose value is not a non-empty array are dropped, and elements
     * are stored via toString, so {"start":["a",1],"end":[]} yields only start -> ["a","1"].
     */
    private static Map<String, String[]> parseStringArrayMap(JSONObject item, String key) throws JSONException {
        Map<String, String[]> ret = null;
        String text = item.optString(key);
        if (!TextUtils.isEmpty(text)) {
            JSONObject obj = new JSONObject(text);

            ret = new HashMap<>();
            for (Iterator<String> it = obj.keys(); it.hasNext(); ) {
                String entryKey = it.next();

                JSONArray jsonArray = obj.optJSONArray(entryKey);
                if (jsonArray != null && jsonArray.length() > 0) {
                    String[] strArray = new String[jsonArray.length()];
                    for (int i = 0; i < jsonArray.length(); i++) {
                        strArray[i] = jsonArray.get(i).toString();
                    }
                    ret.put(entryKey, strArray);
                }
            }
        }
        return ret;
    }
}
