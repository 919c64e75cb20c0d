/*
 * Process-wide facade over ApkDownloadManager, which does the task work, and DownloadStorage,
 * which holds the registered listeners. It passes itself to ApkDownloadManager as the
 * DownloadListener, so every task event comes back here and is forwarded to storage. A finished
 * download also starts installation before storage hears of it. Most public methods are one-line
 * delegations, and a few methods reach the same operation under two names.
 */
package com.evtatro.android_independent_video_sdk.data.apkdownload.download;

import android.content.Context;

import com.evtatro.android_independent_video_sdk.data.apkdownload.download.progress.DownloadProgress;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.listener.DownloadListener;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.util.DownloadUtils;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.entity.DownloadTask;

import java.util.ArrayList;

/**
 * 下载管理类
 */
public class DownloadManager implements DownloadListener {

	private ApkDownloadManager taskManager;
	private DownloadStorage storage;
	private Context context;
	private static DownloadManager instance;

	private DownloadManager(Context context) {
		// The context from the first getInstance call is kept for the life of the singleton.
		// Contexts passed to later calls are ignored.
		this.context = context;
		storage = DownloadStorage.getInstance(this.context);
		// Passing this makes DownloadManager the event sink for every task this manager runs.
		taskManager = new ApkDownloadManager(context, this);
	}

	public static DownloadManager getInstance(Context context) {
		// The lock is taken on every call, not just the first.
		synchronized (DownloadManager.class) {
			if (instance == null) {
				instance = new DownloadManager(context);
			}
			return instance;
		}
	}

	public ApkDownloadManager getTaskManager() {
		return this.taskManager;
	}

	public void setMaxTasks(int tasks) {
		taskManager.setMaxTasks(tasks);
	}

	public void uninstall(Context context, DownloadTask task) {
		taskManager.uninstall(context, task);
	}


	public void installApk(Context context, DownloadTask task) {
		taskManager.installApk(context, task);
	}


	public void addListener(DownloadListener listener) {
		storage.addListener(listener);
	}

	/**
	 * 从内存移除
	 * @param packageName
	 */
	public void cancelByPackage(String packageName) {
		// Works on the static TaskRegistry directly, not through taskManager or storage.
		TaskRegistry.removeByPackage(packageName);
	}


	/**
	 * 加入等待队列
	 * 
	 * @param task
	 */
	public void addToWaitQueue(DownloadTask task) {
		// Delegates to download. ApkDownloadHandler calls this for tasks in state 0.
		taskManager.download(task);
	}

	public void restoreTasks() {
		taskManager.restoreTasks();
	}

	public ArrayList<DownloadTask> getSortedTasks() {
		return taskManager.getSortedApps();
	}

	public void stopAll() {
		taskManager.pauseAll();
	}

	public void destroy() {
		taskManager.destroy();
	}

	public ArrayList<DownloadTask> getAllTasks() {
		return taskManager.getApps();
	}

	/**
	 * Delegates to resume. ApkDownloadHandler uses this for tasks in states 3 and 8.
	 */
	public void queueTask(DownloadTask task) {
		taskManager.resume(task);
	}

	public boolean hasListener(DownloadListener listener) {
		return storage.hasListener(listener);
	}

	public void clearListeners() {
		storage.clearListeners();
	}

	@Override
	public void onProgress(DownloadTask task, DownloadProgress progress) {
		storage.onProgress(task,progress);
	}

	@Override
	public void onStart(DownloadTask task) {
		storage.onStart(task);
	}

	@Override
	public void onPause(DownloadTask task) {
		storage.onPause(task);
	}

	@Override
	public void onError(DownloadTask task) {
		storage.onError(task);
	}

	@Override
	public void onWait(DownloadTask task) {
		storage.onWait(task);
	}

	@Override
	public void onFinish(DownloadTask task) {
		// Installation starts before listeners get onFinish, using the stored singleton context.
		installApk(context,task);
		storage.onFinish(task);
	}

	@Override
	public void onCancel(DownloadTask task) {
		storage.onCancel(task);
	}

	@Override
	public void onInstallSuccess(DownloadTask task) {
		storage.onInstallSuccess(task);
	}

	@Override
	public void onUninstallSuccess(DownloadTask task) {
		storage.onUninstallSuccess(task);
	}

	@Override
	public void onUpdate(DownloadTask task) {
		storage.onUpdate(task);
	}

	public void removeListener(DownloadListener listener) {
		storage.removeListener(listener);
	}

	public void launchApp(Context context, DownloadTask task) {
		taskManager.launchApp(context, task);
	}

	public void cancelTask(DownloadTask task) {
		taskManager.delete(task);
	}

	/**
	 * The returned task, from refreshStatus, is what ApkDownloadHandler switches on, so its state
	 * decides the click action.
	 */
	public DownloadTask findTask(DownloadTask task) {
		return taskManager.refreshStatus(task);
	}

	/**
	 * openTask and launchTask both use the stored context, whereas launchApp uses the caller's
	 * context.
	 */
	public void openTask(DownloadTask task) {
		launchTask(task);
	}

	public void launchTask(DownloadTask task) {
		taskManager.launchApp(context, task);
	}

	public String getFilePath(DownloadTask task) {
		return DownloadUtils.getFilePath(context, task);
	}

	public void restartTask(DownloadTask task) {
		taskManager.restart(task);
	}
}
