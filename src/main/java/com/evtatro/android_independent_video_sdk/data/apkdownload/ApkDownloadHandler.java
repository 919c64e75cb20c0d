/*
 * Turns a click on a video ad into the right action for the ad's download task. It looks up the
 * tracked task's state through DownloadManager.findTask and branches on it. Depending on the
 * state, it shows a toast, reports open tracking and launches the app, asks to install, or starts
 * a download. Starting a download off wifi first asks the user through a dialog. On wifi it saves
 * a tracking record and queues the task at once.
 */
package com.evtatro.android_independent_video_sdk.data.apkdownload;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.evtatro.android_independent_video_sdk.model.VideoAdModel;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.DownloadManager;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.entity.DownloadTask;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.util.DownloadUtils;
import com.evtatro.android_independent_video_sdk.data.ClickTracker;
import com.evtatro.android_independent_video_sdk.data.report.TrackingReporter;
import com.evtatro.android_independent_video_sdk.util.DialogHelper;

/**
 * Singleton that keeps only the Activity from its latest getInstance call and uses it for toasts,
 * dialogs and every manager lookup.
 */
public class ApkDownloadHandler {
    private static ApkDownloadHandler instance;
    private Activity activity;

    private ApkDownloadHandler(Activity activity) {
        this.activity = activity;
    }

    /**
     * Double-checked creation builds the instance once, using the first Activity passed in.
     */
    public static ApkDownloadHandler getInstance(Activity activity) {
        if (instance == null) {
            synchronized (ApkDownloadHandler.class) {
                if (instance == null) {
                    instance = new ApkDownloadHandler(activity);
                }
            }
        }
        // Runs on every call, outside the lock, so later callers replace the Activity the shared
        // instance works with.
        instance.activity = activity;
        return instance;
    }

    /**
     * The two switches run one after the other. The second one reads the state again after the
     * first call. State 0 goes to addToWaitQueue, and states 3 and 8 go to queueTask. The toast is
     * shown for every state, including ones neither switch handles.
     */
    private void enqueue(final DownloadTask task) {
        switch (task.getState()){
            case 0:
                // 加入等待队列
                DownloadManager.getInstance(activity).addToWaitQueue(task);
                break;
        }
        switch (task.getState()){
            case 8:
            case 3:
                // 插入下载队列
                DownloadManager.getInstance(activity).queueTask(task);
                break;
        }
        Toast.makeText(activity, task.getName() + " 已加入下载队列，请稍后", Toast.LENGTH_SHORT).show();
    }

    private void startDownload(final DownloadTask task, final VideoAdModel ad){
        String networkType = DownloadUtils.getNetworkType(activity);
        // Any result other than the exact string "wifi", including null, takes the dialog path.
        if (!"wifi".equals(networkType)){
            // 如果是非WIFI网络状态
            DialogHelper.showNetworkDialog(activity, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    enqueue(task);
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //记录支线
                    ClickTracker.getInstance(activity)
                            .trackDownloadCancel(ad.id, ad.tr);
                }
            });
        } else {
            // download_trackings 为空时以空字符串占位
            if (TextUtils.isEmpty(ad.downloadTrackingsRaw)) {
                // This writes back to the ad object, so the placeholder stays on the ad for later
                // clicks. It keeps the download_trackings field below holding a JSON empty string
                // literal instead of no value.
                ad.downloadTrackingsRaw = "\"\"";
            }
            // 直接下载吧，记录支线
            TrackingReporter.getInstance(activity).save(
                    String.valueOf(ad.cid),
                    "{\n" +
                            "    \"id\": \"" + ad.id + "\",\n" +
                            "    \"sid\":" + ad.sid + ",\n" +
                            "    \"tr\": \"" + ad.tr + "\",\n" +
                            "    \"cid\":" + ad.cid + ",\n" +
                            "    \"download_trackings\": " + ad.downloadTrackingsRaw + "\n" +
                            '}');
            // 把它加入下载队列
            enqueue(task);
        }
    }

    /**
     * A null ad is ignored. Otherwise a probe task is built from the ad, with cid as id and
     * landingUrl as url. Every branch after the lookup uses the task returned by findTask, not the
     * probe. States not listed in the switch do nothing.
     */
    public void onAppClicked(final VideoAdModel ad){
        if (ad == null) return;
        // 将视频广告对象转换为一个DownloadTask实例
        final DownloadTask task = new DownloadTask();
        task.setId(ad.cid);
        task.setPackageName(ad.packageName);
        task.setName(ad.appName);
        task.setUrl(ad.landingUrl);
        // 先查找task对应下载任务的实例对象
        final DownloadTask findTask = DownloadManager.getInstance(activity).findTask(task);
        switch (findTask.getState()){
            case 1:
                // 已在下载队列中
                Toast.makeText(activity, "已加入下载队列，请稍后", Toast.LENGTH_SHORT).show();
                break;
            case 2:
                // 已经在下载 toast提示应用正在下载中…
                Toast.makeText(activity, "应用正在下载中…", Toast.LENGTH_SHORT).show();
                break;
            case 5:

                // 点击"打开"后跟踪
                ClickTracker.getInstance(activity).trackOpen(ad.id, ad.tr);
                // 上报 open 链接
                if (ad != null && ad.downloadTrackings != null){
                    // Only the "open" entry of downloadTrackings is reported, one URL at a time,
                    // each with a null second argument.
                    String[] openTrackingUrls = ad.downloadTrackings.get("open");
                    if (openTrackingUrls != null){
                        for (String openTrackingUrl : openTrackingUrls) {
                            ClickTracker.getInstance(activity).reportUrl(openTrackingUrl, null);
                        }
                    }
                }
                // 打开已安装的应用
                DownloadManager.getInstance(activity).launchApp(activity, findTask);
                break;
            case 4:
                // 提示安装
                DownloadManager.getInstance(activity).installApk(activity, findTask);
                break;
            case 0:
            case 3:
            case 8:
                startDownload(findTask, ad);
                break;
        }
    }
}
