/*
 * Loads an Amazon banner into one AdLayout kept by the adapter, sizing it from adType when the
 * layout is first made. It reports success or failure to the load listener and records the load
 * time. The app key is registered before each load, and destroy releases the layout so the next
 * load builds a new one.
 */
package com.up.ads.adapter.network.banner;

import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdSize;
import com.up.ads.UPAdsSdk;
import com.up.ads.adapter.network.AdLoadListener;
import com.up.ads.adapter.unit.AdNetwork;
import com.up.ads.adapter.unit.AdType;

public class AmazonBannerAdapter extends BannerAdapter {
    private AdLayout adLayout;

    @Override
    public String getType() { return AdNetwork.AMAZON.getName(); }

    @Override
    public void load(final AdLoadListener listener) {
        // Needs appKey rather than unitId. Without a config or key, nothing loads and the listener
        // is not called.
        if (config == null || TextUtils.isEmpty(config.appKey)) return;

        // AdRegistration is static, so whichever load runs last sets the key for the whole SDK.
        AdRegistration.setAppKey(config.appKey);
        
        // Created once. Rectangle gets 300x250 and every other type 320x50. Later adType changes
        // are ignored until destroy clears the layout.
        if (adLayout == null) {
            // The layout fills its parent in both directions, whatever the ad size.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            if (adType == AdType.RECTANGLE) {
                adLayout = new AdLayout(UPAdsSdk.getContext(), AdSize.SIZE_300x250);
            } else {
                adLayout = new AdLayout(UPAdsSdk.getContext(), AdSize.SIZE_320x50);
            }
            adLayout.setLayoutParams(layoutParams);
        }

        // Replaced on each load. Expand, collapse and dismiss events are ignored.
        adLayout.setListener(new AdListener() {
            @Override public void onAdLoaded(Ad ad, AdProperties adProperties) {
                loadedTime = System.currentTimeMillis();
                loading = false;
                if (listener != null) listener.onAdLoaded();
            }
            @Override public void onAdFailedToLoad(Ad ad, AdError adError) {
                loading = false;
                if (listener != null) listener.onAdFailed("AmazonBannerAdapter failed with code: " + adError.getCode() + " message: " + adError.getMessage());
            }
            @Override public void onAdExpanded(Ad ad) {}
            @Override public void onAdCollapsed(Ad ad) {}
            @Override public void onAdDismissed(Ad ad) {}
        });
        
        startLoading();
        adLayout.loadAd();
    }

    @Override
    public void destroy() {
        // Throwables from the SDK are swallowed. loadedTime is kept.
        try {
            loading = false;
            if (adLayout != null) {
                adLayout.destroy();
                adLayout = null;
            }
        } catch (Throwable ignored) {}
    }

    @Override
    public View getView() { return adLayout; }
}
