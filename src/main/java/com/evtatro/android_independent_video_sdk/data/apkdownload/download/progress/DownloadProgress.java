/*
 * Immutable byte counts of a download; check total for -1 before dividing to get a percentage.
 */
package com.evtatro.android_independent_video_sdk.data.apkdownload.download.progress;

/**
 * 下载进度：已下载字节数与总字节数（总数未知时为 -1）
 */
public class DownloadProgress {
    public final long current;
    public final long total;

    public DownloadProgress(long current, long total) {
        this.current = current;
        this.total = total;
    }
}
