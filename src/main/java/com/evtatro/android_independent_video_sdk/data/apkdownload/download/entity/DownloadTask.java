/*
 * Plain data holder for one APK download, which DownloadDatabase writes and reads column by
 * column. getState/setState and getUpdateFlag are aliases over the status and flag fields, so the
 * two names always agree. progress and source have only setters and are not persisted.
 */
package com.evtatro.android_independent_video_sdk.data.apkdownload.download.entity;

/**
 * 下载任务。state 与 status 是同一个字段（0 无，1 等待，2 下载中，3 暂停，4 已下载，5 已安装，
 * 6 取消后重下，8 失败，9 已卸载）；flag 与 updateFlag 也是同一个字段（数据库 _app_isupdate）。
 */
public class DownloadTask {
    private long id;
    private String name;
    private String packageName;
    private String url;
    private int status;
    private long progress;
    private int source;
    /**
     * Set to 0 by markUpdated; any other value comes from the stored update column or a caller's
     * setFlag.
     */
    private int flag;
    /**
     * Stored as text in the download time column, in whatever format the caller supplies.
     */
    private String downloadTime;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Delegates to getStatus so state and status stay one value; a subclass overriding only one of
     * the pair would split them.
     */
    public int getState() {
        return getStatus();
    }

    public void setState(int state) {
        setStatus(state);
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public int getUpdateFlag() {
        return getFlag();
    }

    public String getDownloadTime() {
        return downloadTime;
    }

    public void setDownloadTime(String downloadTime) {
        this.downloadTime = downloadTime;
    }
}
