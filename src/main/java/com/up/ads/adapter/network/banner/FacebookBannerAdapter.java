/*
 * Loads an Audience Network banner into one AdView, created on the first load with its size chosen
 * from adType, and passes load, error and click events on. The listener is replaced on each load.
 * destroy releases the view, so the next load makes a new one.
 */
package com.up.ads.adapter.network.banner;

import android.text.TextUtils;
import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.up.ads.UPAdsSdk;
import com.up.ads.adapter.network.AdLoadListener;
import com.up.ads.adapter.unit.AdNetwork;
import com.up.ads.adapter.unit.AdType;

public class FacebookBannerAdapter extends BannerAdapter {
    private AdView adView;

    @Override
    public String getType() { return AdNetwork.FACEBOOK.getName(); }

    @Override
    public void load(final AdLoadListener listener) {
        // Returns without calling the listener when the config or placement id is missing.
        if (config == null || TextUtils.isEmpty(config.unitId)) return;
        String placement = config.unitId;
        
        // Placement and size are fixed when the view is made, so later changes to config or adType
        // take effect only after destroy.
        if (adView == null) {
            if (adType == AdType.RECTANGLE) {
                adView = new AdView(UPAdsSdk.getContext(), placement, AdSize.RECTANGLE_HEIGHT_250);
            } else if (adType == AdType.BANNER) {
                adView = new AdView(UPAdsSdk.getContext(), placement, AdSize.BANNER_HEIGHT_50);
            } else {
                // Types other than rectangle and banner get the interstitial size.
                adView = new AdView(UPAdsSdk.getContext(), placement, AdSize.INTERSTITIAL);
            }
        }

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded(Ad ad) {
                loadedTime = System.currentTimeMillis();
                loading = false;
                if (listener != null) listener.onAdLoaded();
            }
            @Override
            public void onError(Ad ad, AdError adError) {
                loading = false;
                if (listener != null) listener.onAdFailed("FacebookBannerAdapter failed with message: " + adError.getErrorMessage());
            }
            @Override
            public void onAdClicked(Ad ad) {
                if (clickListener != null) clickListener.onClick();
            }
            @Override
            public void onLoggingImpression(Ad ad) {}
        });
        
        startLoading();
        adView.loadAd();
    }

    @Override
    public void destroy() {
        // A Throwable from adView.destroy reaches the caller here. loadedTime is kept.
        loading = false;
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
    }

    @Override
    public View getView() { return adView; }
}
