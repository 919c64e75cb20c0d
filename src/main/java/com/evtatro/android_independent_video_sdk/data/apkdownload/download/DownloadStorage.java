/*
 * Single fan-out listener: code registers DownloadListeners here, and each callback on this
 * instance is repeated to every registered listener in registration order. The copy-on-write list
 * lets a listener add or remove listeners, or another thread change the list, while an event is
 * being delivered; the change applies from the next event.
 */
package com.evtatro.android_independent_video_sdk.data.apkdownload.download;

import android.content.Context;

import com.evtatro.android_independent_video_sdk.data.apkdownload.download.entity.DownloadTask;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.listener.DownloadListener;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.progress.DownloadProgress;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 注册的下载回调集合，把每个事件转发给所有回调
 */
public class DownloadStorage implements DownloadListener {

    private static DownloadStorage instance;
    private final List<DownloadListener> listeners = new CopyOnWriteArrayList<>();

    private DownloadStorage() {
    }

    /**
     * The context is unused; one instance serves the whole process.
     */
    public static synchronized DownloadStorage getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadStorage();
        }
        return instance;
    }

    public void addListener(DownloadListener listener) {
        // Null and duplicates (by equals) are ignored, so each listener gets an event once.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public boolean hasListener(DownloadListener listener) {
        return listeners.contains(listener);
    }

    public void removeListener(DownloadListener listener) {
        listeners.remove(listener);
    }

    public void clearListeners() {
        listeners.clear();
    }

    @Override
    public void onProgress(DownloadTask task, DownloadProgress progress) {
        // Every forwarding method works the same way; a listener that throws stops delivery to the
        // listeners after it.
        for (DownloadListener l : listeners) l.onProgress(task, progress);
    }

    @Override
    public void onStart(DownloadTask task) {
        for (DownloadListener l : listeners) l.onStart(task);
    }

    @Override
    public void onPause(DownloadTask task) {
        for (DownloadListener l : listeners) l.onPause(task);
    }

    @Override
    public void onError(DownloadTask task) {
        for (DownloadListener l : listeners) l.onError(task);
    }

    @Override
    public void onWait(DownloadTask task) {
        for (DownloadListener l : listeners) l.onWait(task);
    }

    @Override
    public void onFinish(DownloadTask task) {
        for (DownloadListener l : listeners) l.onFinish(task);
    }

    @Override
    public void onCancel(DownloadTask task) {
        for (DownloadListener l : listeners) l.onCancel(task);
    }

    @Override
    public void onInstallSuccess(DownloadTask task) {
        for (DownloadListener l : listeners) l.onInstallSuccess(task);
    }

    @Override
    public void onUninstallSuccess(DownloadTask task) {
        for (DownloadListener l : listeners) l.onUninstallSuccess(task);
    }

    @Override
    public void onUpdate(DownloadTask task) {
        for (DownloadListener l : listeners) l.onUpdate(task);
    }
}
