package com.evtatro.android_independent_video_sdk.data.download;

/**
 * 视频下载状态回调，filePath 仅在 Completed 时有值
 */
public interface DownloadStatusListener {
    void onStatusChanged(DownloadStatus status, String filePath);
}
