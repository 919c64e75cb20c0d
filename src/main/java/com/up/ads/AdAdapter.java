package com.up.ads;

import com.up.ads.adapter.AdAdapterListener;
import com.up.ads.adapter.AdapterCallback;
import com.up.ads.adapter.unit.AdConfig;
import com.up.ads.adapter.unit.AdType;
import com.up.ads.loader.AdCallback;

/**
 * A full-screen ad of one network unit: loaded through LoadManager, shown by the wrappers.
 */
public interface AdAdapter {
    AdConfig getConfig();

    void setConfig(AdConfig config);

    void setPriority(int priority);

    void addListener(AdapterCallback listener);

    void setAdUnit(AdAdapterListener adUnit);

    void requestAd(Object object);

    void release();

    AdType getAdType();

    /** The network name. */
    String getType();

    /** Loads the ad; the callback gets the unit's ad key. */
    void load(AdCallback<String> callback);

    boolean isReady();

    void show();

    void destroy();
}
