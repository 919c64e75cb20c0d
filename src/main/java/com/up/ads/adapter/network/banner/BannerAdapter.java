package com.up.ads.adapter.network.banner;

import android.view.View;

import com.up.ads.adapter.network.AdClickListener;
import com.up.ads.adapter.network.AdLoadListener;
import com.up.ads.adapter.unit.AdConfig;
import com.up.ads.adapter.unit.AdType;

/**
 * Common load-state tracking. Subclasses set loadedTime on success and clear loading on success or
 * failure.
 */
public abstract class BannerAdapter {
    protected boolean loading;
    protected long loadStartTime;
    protected AdClickListener clickListener;
    protected AdType adType = AdType.BANNER;
    protected AdConfig config;
    protected long loadedTime;

    public abstract String getType();
    public abstract void load(AdLoadListener listener);
    public abstract void destroy();
    public abstract View getView();

    public void setClickListener(AdClickListener clickListener) { this.clickListener = clickListener; }
    public void setConfig(AdConfig config) { this.config = config; }
    public AdConfig getConfig() { return config; }
    public void setAdType(AdType adType) { this.adType = adType; }

    public void startLoading() {
        loadStartTime = System.currentTimeMillis();
        loading = true;
    }

    public void stopLoading() { loading = false; }

    public boolean isLoading() {
        // A load running longer than a minute no longer counts as in progress
        if (System.currentTimeMillis() - loadStartTime > 60 * 1000) {
            loading = false;
        }
        return loading;
    }

    /**
     * Stays true once any load has succeeded. Nothing here resets loadedTime, and destroy does
     * not reset it either.
     */
    public boolean isLoaded() { return loadedTime != 0; }
}
