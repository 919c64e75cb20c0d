/*
 * Callbacks for one video download, identified by an int task id; onDownloadProgress passes the
 * total before the bytes done.
 */
package com.evtatro.android_independent_video_sdk.data.download;

/**
 * 视频下载进度回调，count 为总字节数，current 为已下载字节数
 */
public interface DownloadProgressListener {
    void onDownloadStart(int taskId);

    void onDownloadProgress(int taskId, long count, long current);

    void onDownloadComplete(int taskId, String filePath);

    void onDownloadError(int taskId, String error);
}
