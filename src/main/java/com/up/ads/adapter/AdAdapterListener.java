package com.up.ads.adapter;

/**
 * Display events of a full-screen adapter. Opened, clicked and closed must be handled; the other
 * events are optional.
 */
public abstract class AdAdapterListener {
    public abstract void onAdOpened();

    public abstract void onAdClicked();

    public abstract void onAdClosed();

    public void onAdStarted() {
    }

    public void onAdRewarded() {
    }

    public void onAdFailed() {
    }
}
