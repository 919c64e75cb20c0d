/*
 * Downloads one task's url on its own thread into the final path plus tempSuffix, resuming with a
 * Range header from the temp file's current length, and renames the temp file to the final path
 * once the stream ends. running works as the stop switch: pause and cancel clear it, the read loop
 * stops at the next chunk, and cancelled then decides between cancel and pause handling. Each
 * stage writes a status to the database and posts an event that the listener receives on the main
 * thread.
 */
package com.evtatro.android_independent_video_sdk.data.apkdownload.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.evtatro.android_independent_video_sdk.data.apkdownload.download.db.DownloadDatabase;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.entity.DownloadTask;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.listener.DownloadListener;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.progress.DownloadProgress;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.util.DownloadConfig;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.util.DownloadUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 单个任务的下载线程：把 APK 断点续传到临时文件，完成后改名为 APK，事件在主线程回调。
 * running 为 true 表示任务正在运行（ApkDownloadManager 在 start() 之前置为 true），下载线程结束时置回 false。
 */
public class TaskRunner {

    /**
     * Private codes that post maps to listener methods.
     */
    private static final int START = 0, PROGRESS = 1, PAUSE = 2, ERROR = 3, FINISH = 4, CANCEL = 5;

    /**
     * If it is false when the thread starts, the loop never reads; with cancelled false, the task
     * is then recorded as paused.
     */
    public volatile boolean running;

    private volatile boolean cancelled;
    /**
     * The thread reads this field when it runs; a later setTask does not change the object a
     * running download updates.
     */
    private DownloadTask task;
    private Context context;
    private DownloadListener listener;
    private DownloadDatabase dbHelper;
    private Thread thread;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public TaskRunner(DownloadTask task, Context context, DownloadListener listener) {
        this.task = task;
        this.context = context;
        this.listener = listener;
        this.dbHelper = new DownloadDatabase(context);
    }

    public DownloadTask getTask() {
        return task;
    }

    public void setTask(DownloadTask task) {
        this.task = task;
    }

    /**
     * 下载线程已在运行时返回 true。retry 为 false 时删除旧的临时文件，从头下载。
     */
    public boolean initialize(boolean retry) {
        // While the old thread is alive, nothing is reset: cancelled and the temp file stay as
        // they are.
        if (thread != null && thread.isAlive()) {
            return true;
        }
        cancelled = false;
        if (!retry) {
            // Without retry the next run finds a zero-length temp file and sends no Range header.
            DownloadUtils.deleteFile(DownloadUtils.getFilePath(context, task) + DownloadConfig.tempSuffix);
        }
        return false;
    }

    public void start() {
        // Each call creates and starts a new thread.
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                download(task);
            }
        }, "apk-download-" + task.getId());
        thread.start();
    }

    public void pause() {
        running = false;
    }

    public void cancel() {
        cancelled = true;
        running = false;
    }

    private void download(DownloadTask task) {
        String path = DownloadUtils.getFilePath(context, task);
        File temp = new File(path + DownloadConfig.tempSuffix);
        HttpURLConnection conn = null;
        try {
            task.setStatus(2);
            dbHelper.update(task);
            post(START, task, null);
            temp.getParentFile().mkdirs();
            // Example: 1,000,000 bytes already in the temp file sends Range: bytes=1000000-.
            long done = temp.length();
            conn = (HttpURLConnection) new URL(task.getUrl()).openConnection();
            if (done > 0) {
                conn.setRequestProperty("Range", "bytes=" + done + "-");
            }
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("HTTP " + code);
            }
            // A 200 means the server sent the whole file rather than the range, so counting
            // restarts at 0 and the temp file is overwritten instead of appended.
            if (code == HttpURLConnection.HTTP_OK) {
                done = 0;
            }
            // Example: done 1,000,000 and a 206 with length 500,000 give total 1,500,000; an
            // unknown length gives -1.
            long total = conn.getContentLength() < 0 ? -1 : done + conn.getContentLength();
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(temp, done > 0);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // running is checked before each read, so pause or cancel takes effect after the
                // read in progress.
                while (running && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    task.setProgress(done);
                    // The same task object goes with every event, so a listener reading task
                    // progress on the main thread may see a later value than the one in its
                    // DownloadProgress.
                    post(PROGRESS, task, new DownloadProgress(done, total));
                }
            } finally {
                out.close();
                in.close();
            }
            // cancelled is checked first because cancel also clears running; a stream that simply
            // ended leaves running true and reaches the finish branch.
            if (cancelled) {
                temp.delete();
                task.setStatus(0);
                task.setProgress(0);
                // Cancel deletes the database row instead of updating it.
                dbHelper.remove(task.getId());
                post(CANCEL, task, null);
            } else if (!running) {
                task.setStatus(3);
                dbHelper.update(task);
                post(PAUSE, task, null);
            } else {
                File apk = new File(path);
                // The old file at the final path is deleted first, because renameTo can fail when
                // the target exists.
                apk.delete();
                if (!temp.renameTo(apk)) {
                    throw new IOException("rename failed: " + apk);
                }
                task.setStatus(4);
                dbHelper.update(task);
                post(FINISH, task, null);
            }
        } catch (Exception e) {
            // Any failure, whether HTTP status, IO or rename, ends here; the temp file is kept, so
            // a later run with retry resumes from it.
            task.setStatus(8);
            dbHelper.update(task);
            post(ERROR, task, null);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            // Cleared on every exit so the task can be run again.
            running = false;
        }
    }

    /**
     * Runnables posted from the download thread reach the main thread in posting order, so START
     * comes before any PROGRESS of the same run.
     */
    private void post(final int event, final DownloadTask task, final DownloadProgress progress) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                switch (event) {
                    case START: listener.onStart(task); break;
                    case PROGRESS: listener.onProgress(task, progress); break;
                    case PAUSE: listener.onPause(task); break;
                    case ERROR: listener.onError(task); break;
                    case FINISH: listener.onFinish(task); break;
                    case CANCEL: listener.onCancel(task); break;
                }
            }
        });
    }
}
