/*
 * Wraps one DownloadRequest and its config, logging each stage at once on the calling thread and
 * posting the matching listener call to the main looper. Listener methods therefore run on the
 * main thread, in the order the stages were posted from a given thread.
 */
package com.dorrarex.SDK.download;

import android.content.Context;
import android.os.Handler;

import com.dorrarex.SDK.Logger;

/**
 * Follows one download and tells the config's listener, on the main thread, when it starts,
 * succeeds or finally fails.
 */
public class DownloadTracker {
    private final Handler handler;
    private final DownloadRequest request;
    private final DownloadConfig config;

    public DownloadTracker(Context context, DownloadRequest request, DownloadConfig config) {
        // Only the context's main looper is used; the context itself is not kept.
        this.handler = new Handler(context.getMainLooper());
        this.request = request;
        this.config = config;
    }

    public void onStart() {
        Logger.debug("Dorrarex_Download", "start " + request.getUrl());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is fetched from the config when the runnable runs, not when it is
                // posted.
                config.getListener().onStart(request);
            }
        });
    }

    public void onSuccess() {
        Logger.info("Dorrarex_Download", "done %s", request.getUrl());
        handler.post(new Runnable() {
            @Override
            public void run() {
                config.getListener().onSuccess(request);
            }
        });
    }

    public void onFailed() {
        Logger.warn("Dorrarex_Download", "failed " + request.getUrl());
        handler.post(new Runnable() {
            @Override
            public void run() {
                config.getListener().onFailed(request);
            }
        });
    }
}
