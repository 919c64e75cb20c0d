/*
 * Static shortcuts over TaskRegistry: put swaps the task object inside a runner that is already
 * registered, and remove drops every runner whose task has the given package name.
 */
package com.evtatro.android_independent_video_sdk.data.apkdownload.download;

import com.evtatro.android_independent_video_sdk.data.apkdownload.download.entity.DownloadTask;

/**
 * TaskRegistry 的另一个名字（DownloadBroadcastReceiver 使用）
 */
public class DownloadTaskCache extends TaskRegistry {

    public static void put(DownloadTask task) {
        save(task);
    }

    public static void remove(String packageName) {
        removeByPackage(packageName);
    }
}
