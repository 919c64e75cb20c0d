/*
 * Stand-in for the reward-video adapter plug-ins that the ad SDK loads at run time
 * (DexLoadHelper); AdapterFactory finds this class by name when no plug-in supplies one. Like the
 * interstitial stand-in, and closing the placeholder reports the reward first.
 */
package com.up.ads.plugin;

import com.up.ads.adapter.unit.AdType;

public class RewardVideoPluginAdapter extends InterstitialPluginAdapter {

    @Override
    public AdType getAdType() {
        return AdType.REWARDVIDEO;
    }

    @Override
    protected void onClosed() {
        adUnit.onAdRewarded();
        super.onClosed();
    }
}
