/*
 * Static helpers for APK downloads: network type, the file path of a task's APK, simple file
 * operations, loading stored tasks and reading a package's installed version. getNetworkType,
 * getFilePath and loadDownloads remember the application context of the Context they receive.
 * isNetworkAvailable depends on that stored context, so it reports no network until one of those
 * methods has run.
 */
package com.evtatro.android_independent_video_sdk.data.apkdownload.download.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evtatro.android_independent_video_sdk.data.apkdownload.download.db.DownloadDatabase;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.entity.DownloadTask;

import java.io.File;
import java.util.ArrayList;

/**
 * 下载相关工具方法
 */
public class DownloadUtils {

    /** 由带 Context 的方法记下，供 isNetworkAvailable() 使用 */
    private static Context appContext;

    private static void keep(Context context) {
        if (context != null) {
            // Keeps the application context rather than the caller's, so an Activity passed in is
            // not held by this static field.
            appContext = context.getApplicationContext();
        }
    }

    /**
     * 当前网络类型：WiFi 为 "wifi"，其他连接为 "mobile"，无网络时为 "none"
     */
    public static String getNetworkType(Context context) {
        keep(context);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated the same as having no active network.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        // Any connected type other than WiFi, Ethernet for example, is reported as "mobile".
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }

    public static boolean isNetworkAvailable() {
        // False until some context has been kept. Calling getNetworkType here stores the same
        // context again.
        return appContext != null && !"none".equals(getNetworkType(appContext));
    }

    /**
     * APK 的完整路径，临时文件为此路径加 DownloadConfig.tempSuffix
     */
    public static String getFilePath(Context context, DownloadTask task) {
        keep(context);
        File dir = DownloadConfig.downloadDir != null ? new File(DownloadConfig.downloadDir)
                : context.getExternalFilesDir("apk");
        // The file is named by task id, e.g. id 42 gives ".../42.apk", so renaming a task keeps
        // its path.
        return new File(dir, task.getId() + ".apk").getAbsolutePath();
    }

    public static boolean exists(String path) {
        return new File(path).exists();
    }

    public static long getFileSize(String path) {
        // File.length returns 0 for a missing file, so a result of 0 cannot tell an empty file
        // from an absent one.
        return new File(path).length();
    }

    public static boolean deleteFile(String path) {
        File file = new File(path);
        // Returns false both when the file is missing and when the delete fails.
        return file.exists() && file.delete();
    }

    public static ArrayList<DownloadTask> loadDownloads(Context context) {
        keep(context);
        return new ArrayList<>(new DownloadDatabase(context).loadAll());
    }

    /**
     * 已安装包的 versionCode，未安装时返回 -1
     */
    public static int getInstalledVersionCode(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // A package that is not installed throws NameNotFoundException. That is mapped to -1,
            // which is below any real versionCode, so callers can compare directly.
            return -1;
        }
    }
}
