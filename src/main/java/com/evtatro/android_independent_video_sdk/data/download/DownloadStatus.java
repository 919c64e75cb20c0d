/*
 * Four stages a video download reports, from Start to Completed or Fail.
 */
package com.evtatro.android_independent_video_sdk.data.download;

/**
 * 视频下载状态
 */
public enum DownloadStatus {
    Start, Progressing, Completed, Fail
}
