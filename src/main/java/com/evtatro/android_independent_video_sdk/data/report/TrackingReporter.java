/*
 * Process-wide writer that stores tracking JSON in SharedPrefs under a key the caller chooses.
 */
package com.evtatro.android_independent_video_sdk.data.report;

import android.content.Context;

import com.evtatro.android_independent_video_sdk.prefs.SharedPrefs;

/**
 * 按任务 id 保存下载追踪记录（DownloadCacheModel.parse 读取的 JSON），存于 SharedPrefs
 */
public class TrackingReporter {

    private static TrackingReporter instance;
    private Context context;

    private TrackingReporter(Context context) {
        // Keeps the application context so the singleton never holds an Activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized so concurrent first calls create only one instance; contexts passed on later
     * calls are ignored.
     */
    public static synchronized TrackingReporter getInstance(Context context) {
        if (instance == null) {
            instance = new TrackingReporter(context);
        }
        return instance;
    }

    public void save(String key, String json) {
        SharedPrefs.put(context, key, json);
    }
}
