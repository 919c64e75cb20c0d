package com.evtatro.android_independent_video_sdk.data.apkdownload.download.util;

/**
 * 下载配置
 */
public class DownloadConfig {
    /** 同时下载的最大任务数 */
    public static int maxTasks = 3;

    /** 下载目录，为空时使用应用外部存储的 apk 目录 */
    public static String downloadDir;

    /** 未下载完成的临时文件后缀 */
    public static String tempSuffix = ".temp";
}
