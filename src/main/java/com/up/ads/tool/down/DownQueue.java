/*
 * Keeps a queue of download requests and drains it on one TaskScheduler worker at a time. The
 * worker streams each URL to its save path and reports progress, success or failure through that
 * request's own callback, on the worker thread. The queue list is also the lock for the running
 * flag, so start and the worker agree on whether a worker exists. Adding a request starts nothing;
 * a later start() or start(quest) must launch the worker.
 */
package com.up.ads.tool.down;

import com.up.ads.uff3f.advertising.TaskScheduler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;

/**
 * Downloads queued requests one after another on a worker thread; start() runs the queue,
 * start(quest) puts that request first.
 */
public class DownQueue {
    /**
     * Error codes passed to onDownFail: ERROR_HTTP for a non-200 reply, ERROR_IO for any
     * exception.
     */
    public static final int ERROR_HTTP = 1;
    public static final int ERROR_IO = 2;

    public interface DownCallback {
        void onDownFail(Exception e, int errorCode, ResQuest quest);

        void onReceive(long received, long total, long delta);

        void onDownSuccess(ResQuest quest);
    }

    private final LinkedList<ResQuest> queue = new LinkedList<>();
    private boolean running;

    public void addDownResQuest(ResQuest quest) {
        synchronized (queue) {
            // A request equal, by ResQuest's equals, to one already queued is not added again.
            if (!queue.contains(quest)) {
                queue.add(quest);
            }
        }
    }

    public void deleteDownResquest(String url) {
        synchronized (queue) {
            // Iterates over a copy so removal can't disturb the loop; a queued request with a null
            // url never matches.
            for (ResQuest quest : new LinkedList<>(queue)) {
                if (quest.url != null && quest.url.equals(url)) {
                    queue.remove(quest);
                }
            }
        }
    }

    public void start(ResQuest quest) {
        synchronized (queue) {
            // Removing first keeps a single copy while moving the request to the front, whether or
            // not it was queued before.
            queue.remove(quest);
            queue.addFirst(quest);
        }
        start();
    }

    public void start() {
        synchronized (queue) {
            // A running worker picks up new front items itself, so no second worker starts.
            if (running || queue.isEmpty()) {
                return;
            }
            running = true;
        }
        TaskScheduler.execute(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    ResQuest quest;
                    synchronized (queue) {
                        quest = queue.poll();
                        // Running is cleared under the same lock as the empty check, so a start()
                        // after this sees false and launches a new worker.
                        if (quest == null) {
                            running = false;
                            return;
                        }
                    }
                    download(quest);
                }
            }
        });
    }

    private void download(ResQuest quest) {
        DownCallback callback = quest.processCallback;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(quest.url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                if (callback != null) {
                    callback.onDownFail(new IOException("http " + conn.getResponseCode()), ERROR_HTTP, quest);
                }
                return;
            }
            // Falls back to the request's fileSize when the server gives no length; a reply
            // without Content-Length reports -1, so total becomes fileSize.
            long total = conn.getContentLengthLong() > 0 ? conn.getContentLengthLong() : quest.fileSize;
            File file = new File(quest.savepath);
            file.getParentFile().mkdirs();
            long received = 0;
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                // onReceive gets the running total, the expected total and this chunk's size:
                // reads of 8192 and then 1000 bytes give (8192, T, 8192) and then (9192, T, 1000).
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    received += n;
                    if (callback != null) {
                        callback.onReceive(received, total, n);
                    }
                }
            }
            if (callback != null) {
                callback.onDownSuccess(quest);
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.onDownFail(e, ERROR_IO, quest);
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
