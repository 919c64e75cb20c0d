/*
 * Sends tracking hits as plain GET requests on one worker thread, one at a time in the order they
 * were submitted. trackOpen and trackDownloadCancel build action, id and tr parameters for the
 * configured address, and reportUrl can also be called directly with any url and parameter map.
 * Only the response status is looked at, and it is just logged.
 */
package com.evtatro.android_independent_video_sdk.data;

import android.content.Context;
import android.text.TextUtils;

import com.evtatro.android_independent_video_sdk.util.LogUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 点击与下载追踪：以 GET 请求上报追踪链接（后台线程）。
 * 事件（打开、取消下载）上报到系统属性 evtatro.track.url 指定的地址，未设置时只记日志。
 */
public class ClickTracker {

    public static final String TRACK_URL_PROPERTY = "evtatro.track.url";

    /**
     * getInstance ignores its context; the single instance creates its one worker thread along
     * with it.
     */
    private static ClickTracker instance;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private ClickTracker() {
    }

    public static synchronized ClickTracker getInstance(Context context) {
        if (instance == null) {
            instance = new ClickTracker();
        }
        return instance;
    }

    public void trackDownloadCancel(String adId, String tr) {
        track("download_cancel", adId, tr);
    }

    public void trackOpen(String adId, String tr) {
        track("open", adId, tr);
    }

    private void track(String action, String adId, String tr) {
        // Read on every call, so the target can change while the app runs.
        String url = System.getProperty(TRACK_URL_PROPERTY);
        if (TextUtils.isEmpty(url)) {
            LogUtils.info("track " + action + " id=" + adId + " tr=" + tr);
            return;
        }
        // A LinkedHashMap keeps the query in the order action, id, tr.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("action", action);
        params.put("id", adId);
        params.put("tr", tr);
        reportUrl(url, params);
    }

    /**
     * 对 url 发 GET 请求，params 不为空时附加为查询参数
     */
    public void reportUrl(String url, Map params) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        StringBuilder sb = new StringBuilder(url);
        if (params != null) {
            char sep = url.indexOf('?') < 0 ? '?' : '&';
            for (Object key : params.keySet()) {
                Object value = params.get(key);
                try {
                    // Keys and values are URL-encoded as UTF-8, and a null value is sent as an
                    // empty one.
                    sb.append(sep).append(URLEncoder.encode(String.valueOf(key), "UTF-8"))
                            .append('=').append(URLEncoder.encode(value == null ? "" : value.toString(), "UTF-8"));
                } catch (java.io.UnsupportedEncodingException ignored) {
                }
                sep = '&';
            }
        }
        // The url is built on the caller's thread; only the network call goes to the worker.
        final String target = sb.toString();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(target).openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    // getResponseCode sends the request and waits up to the timeouts above; the
                    // body is never read.
                    LogUtils.info("report " + target + " -> " + conn.getResponseCode());
                } catch (Exception e) {
                    LogUtils.error("report " + target + " failed: " + e);
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
    }
}
