/*
 * Keeps a process-wide static map from task id to TaskRunner, which download threads and callers
 * can use concurrently. Entries are added only by put; save never creates one, so a task without a
 * registered runner is ignored.
 */
package com.evtatro.android_independent_video_sdk.data.apkdownload.download;

import com.evtatro.android_independent_video_sdk.data.apkdownload.download.entity.DownloadTask;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 内存中的下载任务：任务 id 到其下载线程
 */
public class TaskRegistry {

    public static Map<Long, TaskRunner> tasks = new ConcurrentHashMap<>();

    public static TaskRunner get(long id) {
        return tasks.get(id);
    }

    public static void put(long id, TaskRunner runner) {
        tasks.put(id, runner);
    }

    /** 用新的任务对象替换已登记线程的任务 */
    public static void save(DownloadTask task) {
        TaskRunner runner = tasks.get(task.getId());
        // With no runner under that id, nothing happens.
        if (runner != null) {
            runner.setTask(task);
        }
    }

    public static void remove(long id) {
        tasks.remove(id);
    }

    public static void removeByPackage(String packageName) {
        // Removing through the values iterator deletes the map entry; every runner of the package
        // goes, and a null package name removes nothing.
        for (Iterator<TaskRunner> it = tasks.values().iterator(); it.hasNext(); ) {
            DownloadTask task = it.next().getTask();
            if (task != null && packageName != null && packageName.equals(task.getPackageName())) {
                it.remove();
            }
        }
    }

    /** 正在下载（状态 2）的任务数 */
    public static int runningCount() {
        int count = 0;
        for (TaskRunner runner : tasks.values()) {
            // Runners without a task are skipped.
            if (runner.getTask() != null && runner.getTask().getStatus() == 2) {
                count++;
            }
        }
        return count;
    }
}
