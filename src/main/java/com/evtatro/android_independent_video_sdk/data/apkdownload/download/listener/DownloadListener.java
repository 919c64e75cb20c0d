/*
 * Callbacks fired for each event of an APK download task, from progress through install, uninstall
 * and update. Every method receives the DownloadTask concerned, and onProgress also receives its
 * byte counts.
 */
package com.evtatro.android_independent_video_sdk.data.apkdownload.download.listener;

import com.evtatro.android_independent_video_sdk.data.apkdownload.download.entity.DownloadTask;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.progress.DownloadProgress;

/**
 * 下载任务的回调
 */
public interface DownloadListener {

    void onProgress(DownloadTask task, DownloadProgress progress);

    void onStart(DownloadTask task);

    void onPause(DownloadTask task);

    void onError(DownloadTask task);

    void onWait(DownloadTask task);

    void onFinish(DownloadTask task);

    void onCancel(DownloadTask task);

    void onInstallSuccess(DownloadTask task);

    void onUninstallSuccess(DownloadTask task);

    void onUpdate(DownloadTask task);
}
