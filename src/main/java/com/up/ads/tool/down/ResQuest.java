package com.up.ads.tool.down;

/**
 * One download: url into savepath, with the expected size and MD5, reported to processCallback.
 */
public class ResQuest {
    public String url;
    public String savepath;
    public String md5;
    public long fileSize;
    public int retryTimes;
    public DownQueue.DownCallback processCallback;
}
