/*
 * Holds one video ad as read from a JSON object: ids, display text, URLs, timing, app details and
 * tracking URL lists. parse copies each key onto a public field and turns JSON arrays and objects
 * of arrays into Java arrays and maps. Any exception while parsing is logged and yields null
 * rather than a partly filled model.
 */
package com.evtatro.android_independent_video_sdk.model;

import android.text.TextUtils;
import android.util.Log;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoAdModel implements PropertyChangeListener, Serializable {

    public String adId;
    public String id;

    public int cid;
    public long sid;
    public double point;
    public String tr;
    public boolean autoClose; //是否自动关闭

    public double impMin; //有效曝光时间
    public double expire; //广告缓存时长

    public String url;
    public String title;
    public String description;
    public String landingUrl;
    public String videoUrl;
    public String posterUrl;
    public String detail;
    public String detailType;

    public int openType;
    public int templateId;
    public String extra;
    public String itunesId;

    public String prompt;

    public String extraInfo;

    public String appName;
    public String iconUrl;

    public String[] freq;   //频次控制
    public int duration;
    public int width;
    public int height;

    public String packageName;

    public String[] clkTrackings; //点击追踪url
    public String[] winNoticeUrls;

    public Map<String, String[]> videoTrackings; //视频追踪
    public Map<String, String[]> impProgress; //视频进度追踪
    public Map<String, String[]> downloadTrackings; //下载追踪
    public String downloadTrackingsRaw; //下载追踪

    /**
     * Does nothing, so an instance registered as a listener ignores every event.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
    }

    public static VideoAdModel parse(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }

        try {
            JSONObject item = new JSONObject(json);
            VideoAdModel model = new VideoAdModel();
            model.adId = item.optString("adid");
            model.id = item.optString("id");

            model.cid = item.optInt("cid");
            model.sid = item.optLong("sid");
            // optDouble returns NaN, not 0, when a key is missing or not numeric, so point, impMin
            // and expire are NaN for absent keys, while int, boolean and string fields fall back
            // to 0, false and "".
            model.point = item.optDouble("point");
            model.tr = item.optString("tr");
            model.autoClose = item.optBoolean("autoClose");

            model.prompt = item.optString("prompt");

            model.impMin = item.optDouble("imp_min");
            model.detail = item.optString("detail");
            model.detailType = item.optString("detail_type");
            model.expire = item.optDouble("expire");
            model.openType = item.optInt("openType");
            model.templateId = item.optInt("templateId");
            model.url = item.optString("url");
            model.landingUrl = item.optString("landing_url");
            model.iconUrl = item.optString("icon_url");
            model.itunesId = item.optString("itunesId");

            model.appName = item.optString("app_name");
            model.packageName = item.optString("pkg_name");

            // Each array field stays null when its key is missing or the array is empty; elements
            // become strings via toString, so 5 becomes "5" and a JSON null becomes "null".
            JSONArray array = item.optJSONArray("clk_trackings");
            if (array != null && array.length() > 0) {
                model.clkTrackings = new String[array.length()];

                for (int i = 0; i < array.length(); i++) {
                    model.clkTrackings[i] = array.get(i).toString();
                }
            }
            array = item.optJSONArray("win_notice_urls");
            if (array != null && array.length() > 0) {
                model.winNoticeUrls = new String[array.length()];

                for (int i = 0; i < array.length(); i++) {
                    model.winNoticeUrls[i] = array.get(i).toString();
                }
            }
            array = item.optJSONArray("freq");
            if (array != null && array.length() > 0) {
                model.freq = new String[array.length()];

                for (int i = 0; i < array.length(); i++) {
                    model.freq[i] = array.get(i).toString();
                }
            }

            model.impProgress = parseStringArrayMap(item, "impProgress");
            model.downloadTrackings = parseStringArrayMap(item, "download_trackings");
            // Keeps the download tracking text exactly as received next to the parsed map; it is
            // "" when the key is absent.
            model.downloadTrackingsRaw = item.optString("download_trackings");
            model.videoTrackings = parseStringArrayMap(item, "video_trackings");

            return model;
        } catch (Exception e) {
            Log.e("----->VideoAdModel", "parser:" + e.toString());
        }
        return null;
    }

    /**
     * Reads the key with optString, which renders a nested object as JSON text, then parses that
     * text again. A missing key returns null, and text that is not a JSON object throws
     * JSONException, which parse catches. Keys whose value is not a non-empty array are skipped,
     * so {"start":["u"],"end":[]} gives only start.
     */
    public static Map<String, String[]> parseStringArrayMap(JSONObject item, String key) throws JSONException {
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
