package com.up.ads.adapter.exit.loader;

import com.up.ads.adapter.BaseAdAdapter;
import com.up.ads.adapter.exit.inner.ExitAdCallback;
import com.up.ads.adapter.unit.AdConfig;
import com.up.ads.adapter.unit.AdType;

/**
 * Base of the in-house exit ads. The unit LoadManager hands over with setConfig is the ad info
 * the load reads (placement, aff JSON, offer count, "more" button).
 */
public abstract class ExitAdapter extends BaseAdAdapter {
    protected AdConfig adInfo;
    protected ExitAdCallback listener;

    @Override
    public void setConfig(AdConfig config) {
        super.setConfig(config);
        adInfo = config;
    }

    @Override
    public AdType getAdType() {
        return AdType.EXIT;
    }

    public abstract void recycleForPreload();

    public abstract void restoreForPreload();

    /** Receives how the shown exit ad ends (BackPressManager). */
    public void setExitAdCallback(ExitAdCallback listener) {
        this.listener = listener;
    }
}
