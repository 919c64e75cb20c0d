/*
 * Adapts InnerListExitAd to the ExitAdapter contract as a process-wide singleton. load creates the
 * ad once from the inherited adInfo, installs a callback that sends load results to the AdCallback
 * of the current load and display events to the inherited listener, and starts loadAds. show opens
 * the ad only when the last load succeeded and has not been shown.
 */
package com.up.ads.adapter.exit.loader;

import com.up.ads.UPAdsSdk;
import com.up.ads.adapter.exit.inner.ExitAdCallback;
import com.up.ads.adapter.exit.inner.list.InnerListExitAd;
import com.up.ads.adapter.unit.AdNetwork;
import com.up.ads.loader.AdCallback;

public class InnerListExitAdapter extends ExitAdapter {
    /**
     * volatile makes the double-checked creation in getInstance publish a fully built object to
     * other threads.
     */
    private static volatile InnerListExitAdapter instance = null;

    public static InnerListExitAdapter getInstance() {
        if (instance == null) {
            synchronized (InnerListExitAdapter.class) {
                if (instance == null) {
                    instance = new InnerListExitAdapter();
                }
            }
        }
        return instance;
    }

    /**
     * One ad object is reused for every load, so the options copied at its creation stay fixed for
     * later loads.
     */
    InnerListExitAd ad;

    @Override
    public void destroy() {

    }

    @Override
    public String getType() {
        return AdNetwork.EXIT_INNER_LIST.getName();
    }

    @Override
    public boolean isReady() {
        return ad != null && ad.isLoaded();
    }

    @Override
    public void load(AdCallback callback) {
        // Without adInfo the call returns without calling the callback.
        if (adInfo == null) {
            return;
        }

        // A loaded, unshown ad is kept, and this call reports nothing. After a show or a failed
        // load, the ad loads again.
        if (ad == null || !isReady()) {
            if (ad == null) {
                ad = new InnerListExitAd(UPAdsSdk.getContext());
                ad.setShowMore(adInfo.showMore);
                ad.setAffJson(adInfo.affJson);
                ad.setPlacement(adInfo.placement);
                ad.setAdCount(adInfo.count);
            }

            // The callback is replaced on each load so load results reach the newest AdCallback.
            // Display events read listener when they fire, so a listener set later still receives
            // them.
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
                        callback.onError(adInfo.getAdKey(), "InnerListExitAdapter failed with code: " + error);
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
            // If the registry has no ads, loadAds reports the failure to the load callback.
            ad.loadAds();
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
        if (isReady()) {
            // show clears the loaded state, so isReady is false until the next load succeeds.
            ad.show(getRequestId());
        }
    }
}
