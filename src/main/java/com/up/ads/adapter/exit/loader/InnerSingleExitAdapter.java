/*
 * Adapts InnerSingleExitAd to ExitAdapter as a process-wide singleton. It works like the list
 * adapter but has no ad count. load builds the ad once from the inherited adInfo, sets a callback
 * that sends load results to the current AdCallback and display events to the inherited listener,
 * then calls the ad's load. show runs only while the ad reports that it is loaded.
 */
package com.up.ads.adapter.exit.loader;

import com.up.ads.UPAdsSdk;
import com.up.ads.adapter.exit.inner.ExitAdCallback;
import com.up.ads.adapter.exit.inner.single.InnerSingleExitAd;
import com.up.ads.adapter.unit.AdNetwork;
import com.up.ads.loader.AdCallback;

public class InnerSingleExitAdapter extends ExitAdapter {
    /**
     * volatile makes the double-checked creation in getInstance publish a fully built object to
     * other threads.
     */
    private static volatile InnerSingleExitAdapter instance = null;

    public static InnerSingleExitAdapter getInstance() {
        if (instance == null) {
            synchronized (InnerSingleExitAdapter.class) {
                if (instance == null) {
                    instance = new InnerSingleExitAdapter();
                }
            }
        }
        return instance;
    }

    /**
     * Created on the first load and reused. Show-more, aff JSON and placement are copied only at
     * that point, so later changes to adInfo do not reach it.
     */
    InnerSingleExitAd ad;

    @Override
    public void destroy() {

    }

    @Override
    public String getType() {
        return AdNetwork.EXIT_INNER_SINGLE.getName();
    }

    @Override
    public boolean isReady() {
        return ad != null && ad.isLoaded();
    }

    @Override
    public void load(AdCallback callback) {
        // No adInfo means no ad is created and the callback is not called.
        if (adInfo == null) {
            return;
        }
        // An ad that reports it is loaded is left as it is, and this call reports nothing to the
        // callback.
        if (ad == null || !isReady()) {
            if (ad == null) {
                ad = new InnerSingleExitAd(UPAdsSdk.getContext());
                ad.setShowMore(adInfo.showMore);
                ad.setAffJson(adInfo.affJson);
                ad.setPlacement(adInfo.placement);
            }

            // A new callback on each load points load results at this call's AdCallback. Display
            // events use listener as it is when they fire.
            ad.setListener(new ExitAdCallback() {

                @Override
                public void onLoadSuccess() {
                    if (callback != null) {
                        callback.onLoaded(adInfo.getAdKey());
                    }
                }

                @Override
                public void onLoadFailed(int error) {
                    if (callback != null) {
                        callback.onError(adInfo.getAdKey(), "InnerSingleExitAdapter failed with code: " + error);
                    }
                }

                @Override
                public void onAdShown() {
                    if (listener != null) {
                        listener.onAdShown();
                    }
                }

                @Override
                public void onAdClicked() {
                    if (listener != null) {
                        listener.onAdClicked();
                    }
                }

                @Override
                public void onAdMore() {
                    if (listener != null) {
                        listener.onAdMore();
                    }
                }

                @Override
                public void onAdClosed() {
                    if (listener != null) {
                        listener.onAdClosed();
                    }
                }

                @Override
                public void onAdImpression() {
                    if (listener != null) {
                        listener.onAdImpression();
                    }
                }

                @Override
                public void onAdCancel() {
                    if (listener != null) {
                        listener.onAdCancel();
                    }
                }
            });
            ad.load();
        }
    }

    @Override
    public void recycleForPreload() {

    }

    @Override
    public void restoreForPreload() {

    }

    @Override
    public void show() {
        // The request id from the base adapter is passed through to the ad; when the ad is not
        // loaded, the call does nothing.
        if (isReady()) {
            ad.show(getRequestId());
        }
    }
}
