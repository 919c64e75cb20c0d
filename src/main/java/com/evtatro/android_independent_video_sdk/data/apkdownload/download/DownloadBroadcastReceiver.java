/*
 * Reacts to package install, uninstall and replace broadcasts by matching the package against the
 * tracked download tasks. A match is found when "package:" plus a task's package name equals the
 * intent's data string. For a match, it updates the task state, the database, DownloadTaskCache
 * and the stored APK file, then calls DownloadManager as the listener, which forwards to its
 * storage. Packages with no matching task get a bare task holding only the package name, handled
 * the same way. Any exception is logged and the broadcast is dropped.
 */
package com.evtatro.android_independent_video_sdk.data.apkdownload.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.evtatro.android_independent_video_sdk.data.apkdownload.download.db.DownloadDatabase;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.entity.DownloadTask;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.listener.DownloadListener;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.util.DownloadUtils;
import com.evtatro.android_independent_video_sdk.util.FileLogger;

import java.util.ArrayList;

/**
 * 应用程序安装广播接收组件
 */
public class DownloadBroadcastReceiver extends BroadcastReceiver {

    /**
     * All four fields are reassigned at the start of each onReceive, so nothing carries over
     * between broadcasts.
     */
    private DownloadDatabase dbHelper;// 数据库帮助类
    private ApkDownloadManager taskManager;
    private DownloadListener listener;
    private ArrayList<DownloadTask> downloadList;

    @Override
    public void onReceive(Context context, Intent intent) {

        // The listener is the DownloadManager singleton itself, so install and uninstall callbacks
        // reach whatever listeners its storage holds.
        DownloadManager manager= DownloadManager.getInstance(context);
        listener=manager;
        taskManager= manager.getTaskManager();
        dbHelper=new DownloadDatabase(context);
        String action = intent.getAction();

        FileLogger.error("----->DownloadBroad", "onReceive:" + action);
        try {
            // The list is read once per broadcast. Each loop below stops at the first task whose
            // package matches.
            downloadList=taskManager.getApps();

            // For package broadcasts this is the data URI, in the form "package:" plus the package
            // name. That is why every comparison below adds that prefix.
            String dataString = intent.getDataString();
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {// 新安装了应用程序

                FileLogger.error("----->DownloadBroad", "onReceive:检测到安装完成，安装包名："+dataString);

                for (DownloadTask downloadTask:downloadList){
                    if (("package:"+downloadTask.getPackageName()).equals(dataString))
                    {
                        FileLogger.error("----->DownloadBroad", "onReceive:已安装包名在数据库中存在，更新数据库！");

                        // After install, the task is set to state 5, saved, cached, and its
                        // downloaded APK file is deleted, then success is reported. The return
                        // skips the untracked-install path below.
                        downloadTask.setState(5);
                        // 设置应用处于已安装状态
                        dbHelper.update(downloadTask);
                        DownloadTaskCache.put(downloadTask);
                        DownloadUtils.deleteFile(DownloadUtils.getFilePath(context, downloadTask));
                        //回调显示为成功
                        listener.onInstallSuccess(downloadTask);
                        return;
                    }
                }
                //处理在外面第三方安装
                DownloadTask untrackedTask = new DownloadTask();
                // Strips the "package:" prefix. If dataString were null, this throws inside the
                // try and ends in the catch block.
                untrackedTask.setPackageName(dataString.substring("package:".length()));
                untrackedTask.setState(5);
                DownloadTaskCache.put(untrackedTask);
                dbHelper.update(untrackedTask);
                listener.onInstallSuccess(untrackedTask);
                FileLogger.error("----->DownloadBroad", "onReceive:处理在外面第三方安装！！");

            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {// 卸载

                FileLogger.error("----->DownloadBroad", "onReceive:检测到包被卸载，包名："+dataString);
                // A removal that is the first half of an update is ignored entirely, with no
                // database or cache change.
                if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                    return;// 更新时先发出的卸载广播，不做删除处理
                }

                for (DownloadTask downloadTask:downloadList){
                    if (("package:"+downloadTask.getPackageName()).equals(dataString)) {
                        FileLogger.error("----->DownloadBroad", "onReceive:已卸载包名在数据库中存在，更新数据库！包名："+downloadTask.getPackageName());

                        // A matching task with update flag 1 is left untouched, and the return
                        // also skips the untracked path.
                        if (downloadTask.getUpdateFlag()==1){
                            FileLogger.error("----->DownloadBroad", "onReceive:如果数据库有更新标记，则认为是更新，不做删除处理！！");
                            return;
                        }
                        // State 9 is set only on the in-memory object passed to the callback. The
                        // row is deleted by id, and the cache entry is removed by id.
                        downloadTask.setState(9);
                        dbHelper.delete(downloadTask.getId());
                        DownloadUtils.deleteFile(DownloadUtils.getFilePath(context, downloadTask));
                        // 移除任务
                        DownloadTaskCache.remove(downloadTask.getId());
                        //回调显示为删除
                        listener.onUninstallSuccess(downloadTask);

                        FileLogger.error("----->DownloadBroad", "onReceive:回调onUninstallSuccess！！");
                        return;
                    }
                }
                //处理在外面用第三方工具卸载，导致更新角标和更新列表无法更新的问题
                DownloadTask untrackedTask = new DownloadTask();
                untrackedTask.setPackageName(dataString.substring("package:".length()));
                untrackedTask.setState(9);
                // The bare task has no id, so here the cache and database are cleared by package
                // name instead.
                DownloadTaskCache.remove(untrackedTask.getPackageName());
                dbHelper.delete(untrackedTask.getPackageName());
                listener.onUninstallSuccess(untrackedTask);
                FileLogger.error("----->DownloadBroad", "onReceive:处理在外面用第三方工具卸载，导致更新角标和更新列表无法更新的问题！！");

            } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {// 更新时

                FileLogger.error("----->DownloadBroad", "onReceive:检测到包被更新，包名："+dataString);

                for (DownloadTask downloadTask:downloadList) {
                    if (("package:" + downloadTask.getPackageName()).equals(dataString)) {
                        // A replace only marks the matching row as updated. No listener is called
                        // and the cache is not touched.
                        dbHelper.markUpdated(downloadTask);
                        FileLogger.error("----->DownloadBroad", "onReceive:已更新包名在数据库中存在，包名："+downloadTask.getPackageName());
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Errors go to Log.e rather than FileLogger, and the broadcast is then dropped without
            // any callback.
            Log.e("----->DownloadBroad", "onReceive:"+e.getMessage());
        }
    }
}
