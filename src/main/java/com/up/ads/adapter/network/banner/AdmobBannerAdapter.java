/*
 * Loads a Google Mobile Ads banner into one AdView kept by the adapter and passes load, failure
 * and leave-application events on. load builds the request, creates the view on first use,
 * replaces the view's listener, marks loading and starts the request. destroy releases the view,
 * so the next load builds a new one.
 */
package com.up.ads.adapter.network.banner;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.up.ads.UPAdsSdk;
import com.up.ads.adapter.network.AdLoadListener;
import com.up.ads.adapter.unit.AdNetwork;
import com.up.ads.adapter.unit.AdType;
import com.up.ads.tool.AccessPrivacyInfoManager;

public class AdmobBannerAdapter extends BannerAdapter {
    private AdView adView;

    @Override
    public String getType() { return AdNetwork.ADMOB.getName(); }

    @Override
    public void load(final AdLoadListener listener) {
        // With no config or unit id, load returns without calling the listener, so the caller
        // hears neither success nor failure.
        if (config == null || TextUtils.isEmpty(config.unitId)) {
            return;
        }

        Bundle extras = new Bundle();
        if (!AccessPrivacyInfoManager.isPrivacyInfoAccepted(UPAdsSdk.getContext())) {
            // Asks for non-personalized ads when privacy info has not been accepted.
            extras.putString("npa", "1");
        }
        AdRequest adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        
        // The view, its unit id and its size are fixed on the first load. Later loads reuse the
        // view even if config or adType changed, until destroy clears it.
        if (adView == null) {
            adView = new AdView(UPAdsSdk.getContext());
            adView.setAdUnitId(config.unitId);
            
            if (adType == AdType.RECTANGLE) {
                adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
            } else if (adType == AdType.BANNER) {
                adView.setAdSize(AdSize.BANNER);
            } else {
                // Any type other than rectangle or banner gets the smart banner size.
                adView.setAdSize(AdSize.SMART_BANNER);
            }
        }

        // Set again on each load, so only the latest load's listener hears results.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                loadedTime = System.currentTimeMillis();
                loading = false;
                if (listener != null) listener.onAdLoaded();
            }
            @Override
            public void onAdFailedToLoad(int errorCode) {
                loading = false;
                if (listener != null) listener.onAdFailed("AdmobBannerAdapter failed with code: " + errorCode);
            }
            @Override
            public void onAdLeftApplication() {
                // Leaving the application is reported as the click.
                if (clickListener != null) clickListener.onClick();
            }
        });
        
        // Marked as loading before loadAd, so a quick callback that clears loading is not
        // overwritten.
        startLoading();
        adView.loadAd(adRequest);
    }

    @Override
    public void destroy() {
        // Throwables from the SDK are swallowed. loadedTime is kept, so isLoaded stays true after
        // destroy.
        try {
            loading = false;
            if (adView != null) {
                adView.destroy();
                adView = null;
            }
        } catch (Throwable ignored) {}
    }

    @Override
    public View getView() { return adView; }

}
