/*
 * Loads an AppLovin banner or MREC on the main thread and rebuilds the view each time for those
 * two types. Load and click events go to the stored load listener and the click listener. Before
 * the view is made, consent is copied from the privacy flag and the SDK instance is fetched with
 * the configured or manifest key. destroy runs both inside load and from outside, and clears the
 * loading flag and the view.
 */
package com.up.ads.adapter.network.banner;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.applovin.adview.AppLovinAdView;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.applovin.sdk.AppLovinSdkUtils;
import com.up.ads.UPAdsSdk;
import com.up.ads.adapter.network.AdLoadListener;
import com.up.ads.adapter.unit.AdNetwork;
import com.up.ads.adapter.unit.AdType;
import com.up.ads.tool.AccessPrivacyInfoManager;
import com.up.ads.uff3f.advertising.TaskScheduler;

public class AppLovinBannerAdapter extends BannerAdapter {
    private AppLovinAdView adView;
    /**
     * Kept in a field so the view callbacks always read the listener from the latest load, even
     * when the view came from an earlier one.
     */
    private AdLoadListener loadListener;

    @Override
    public String getType() { return AdNetwork.APPLOVIN.getName(); }

    @Override
    public void load(final AdLoadListener listener) {
        // Only a missing config stops here. An empty sdkKey falls back to the manifest key below.
        if (config == null) return;
        loadListener = listener;

        // The view is built and loaded on the main thread, so load returns before loading starts.
        // A Throwable there is swallowed without notifying the listener.
        TaskScheduler.runOnMain(new Runnable() {
            @Override
            public void run() {
                try {
                    Context context = UPAdsSdk.getContext();
                    // Consent is set before the SDK instance is fetched, on every load.
                    AppLovinPrivacySettings.setHasUserConsent(AccessPrivacyInfoManager.isPrivacyInfoAccepted(context), context);

                    // Fall back to the SDK key from the manifest when none is configured
                    String sdkKey = config.sdkKey;
                    AppLovinSdkSettings settings = new AppLovinSdkSettings();
                    AppLovinSdk appLovinSdk = AppLovinSdk.getInstance(TextUtils.isEmpty(sdkKey) ? AppLovinSdkUtils.retrieveSdkKey(context) : sdkKey, settings, context);
                    
                    if (appLovinSdk != null) {
                        // A new view is made on every load, after the previous one is destroyed.
                        // For other types adView keeps its previous value, and if there is none
                        // nothing loads.
                        if (adType == AdType.RECTANGLE) {
                            destroy();
                            adView = new AppLovinAdView(appLovinSdk, AppLovinAdSize.MREC, context);
                            // MREC gets a fixed pixel width and height converted from the ad
                            // size's dp values. The banner below fills its parent's width with a
                            // dp-converted height.
                            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(AppLovinSdkUtils.dpToPx(context, AppLovinAdSize.MREC.getWidth()), AppLovinSdkUtils.dpToPx(context, AppLovinAdSize.MREC.getHeight()));
                            adView.setLayoutParams(layoutParams);
                        } else if (adType == AdType.BANNER) {
                            destroy();
                            adView = new AppLovinAdView(appLovinSdk, AppLovinAdSize.BANNER, context);
                            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, AppLovinSdkUtils.dpToPx(context, AppLovinAdSize.BANNER.getHeight()));
                            adView.setLayoutParams(layoutParams);
                        }

                        // For other ad types, a view left from an earlier load is loaded again at
                        // its earlier size.
                        if (adView != null) {
                            adView.setAdLoadListener(new AppLovinAdLoadListener() {
                                @Override public void adReceived(AppLovinAd adFromZone) {
                                    loadedTime = System.currentTimeMillis();
                                    loading = false;
                                    if (loadListener != null) loadListener.onAdLoaded();
                                }
                                @Override public void failedToReceiveAd(int errorCode) {
                                    loading = false;
                                    if (loadListener != null) loadListener.onAdFailed("ApplovinBannerAdapter failed with code: " + errorCode);
                                }
                            });
                            adView.setAdClickListener(new AppLovinAdClickListener() {
                                @Override public void adClicked(AppLovinAd appLovinAd) {
                                    if (clickListener != null) clickListener.onClick();
                                }
                            });
                            // startLoading runs only when a view exists, so without one isLoading
                            // keeps its previous state.
                            startLoading();
                            adView.loadNextAd();
                        }
                    }
                } catch (Throwable ignored) {}
            }
        });
    }

    @Override
    public void destroy() {
        // Also runs at the start of each rectangle or banner load; startLoading then sets loading
        // again. loadedTime is kept.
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
