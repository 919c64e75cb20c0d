package com.dorrarex.SDK.download;

/**
 * How a download's owner hears of it: the listener told of its start and its outcome.
 */
public class DownloadConfig {
    public interface Listener {
        void onStart(DownloadRequest request);

        void onSuccess(DownloadRequest request);

        void onFailed(DownloadRequest request);
    }

    private final Listener listener;

    public DownloadConfig(Listener listener) {
        this.listener = listener;
    }

    public Listener getListener() {
        return listener;
    }
}
