package com.up.ads.adapter.network.banner;

import android.text.TextUtils;
import android.view.View;

import com.my.target.ads.MyTargetView;
import com.my.target.common.MyTargetPrivacy;
import com.up.ads.UPAdsSdk;
import com.up.ads.adapter.network.AdLoadListener;
import com.up.ads.adapter.unit.AdNetwork;
import com.up.ads.adapter.unit.AdType;
import com.up.ads.tool.AccessPrivacyInfoManager;

public class VkBannerAdapter extends BannerAdapter {
    private MyTargetView myTargetView;
    /**
     * Kept in a field because the shared view listener reads it. Each load replaces it.
     */
    private AdLoadListener loadListener;
    MyTargetView.MyTargetViewListener myTargetListener = new MyTargetView.MyTargetViewListener() {
        @Override
        public void onLoad(MyTargetView myTargetView) {
            // The view is started as soon as it loads, before the caller is told.
            myTargetView.start();
            loadedTime = System.currentTimeMillis();
            loading = false;
            if (loadListener != null) loadListener.onAdLoaded();
        }

        @Override
        public void onNoAd(String reason, MyTargetView myTargetView) {
            loading = false;
            if (loadListener != null) loadListener.onAdFailed("VkBannerAdapter failed with message: " + reason);
        }

        @Override
        public void onClick(MyTargetView myTargetView) {
            if (clickListener != null) clickListener.onClick();
        }
    };

    @Override
    public String getType() { return AdNetwork.VK.getName(); }

    @Override
    public void load(AdLoadListener listener) {
        // A unit id of "0" counts as unset, just like an empty one.
        if (config == null || TextUtils.isEmpty(config.unitId) || config.unitId.equals("0")) {
            return;
        }
        loadListener = listener;
        int slotId = 0;
        // A non-numeric unit id leaves the slot id at 0.
        try { slotId = Integer.parseInt(config.unitId); } catch (Throwable ignored) {}
        
        // Consent is applied as the global myTarget privacy setting before each load.
        MyTargetPrivacy.setUserConsent(AccessPrivacyInfoManager.isPrivacyInfoAccepted(UPAdsSdk.getContext()));
        
        // A new view is created on every load for these types, unlike the adapters that keep
        // theirs. The previous view is destroyed first, so its load can no longer answer.
        destroy();
        if (adType == AdType.RECTANGLE) {
            myTargetView = new MyTargetView(UPAdsSdk.getContext());
            myTargetView.init(slotId, 1); 
        } else if (adType == AdType.BANNER) {
            myTargetView = new MyTargetView(UPAdsSdk.getContext());
            myTargetView.init(slotId, 0);
        }
        // Other types get no view, and nothing loads.
        if (myTargetView == null) return;
        
        myTargetView.setListener(myTargetListener);
        startLoading();
        myTargetView.load();
    }

    @Override
    public void destroy() {
        loading = false;
        if (myTargetView != null) {
            myTargetView.destroy();
            myTargetView = null;
        }
    }

    @Override
    public View getView() { return myTargetView; }
}
