/*
 * Maps a network name to a new banner adapter, but only when the name matches and that network's
 * SDK support check passes. Otherwise it returns null, so callers must check the result.
 */
package com.up.ads.adapter.network;

import android.content.Context;

import com.up.ads.adapter.network.banner.AmazonBannerAdapter;
import com.up.ads.adapter.network.banner.AdmobBannerAdapter;
import com.up.ads.adapter.network.banner.AppLovinBannerAdapter;
import com.up.ads.adapter.network.banner.BannerAdapter;
import com.up.ads.adapter.network.banner.FacebookBannerAdapter;
import com.up.ads.adapter.network.banner.VkBannerAdapter;
import com.up.ads.adapter.unit.AdNetwork;
import com.up.ads.dexload.AdapterSupport;

public class AdapterFactory {
    
    public static BannerAdapter createAdapter(Context context, String nwType) {
        // nwType must be non-null, because equals is called on it. A matching name whose SDK is
        // unavailable falls through the remaining branches and ends at null.
        if (nwType.equals(AdNetwork.ADMOB.getName()) && AdapterSupport.isAdmobAvailable()) {
            return new AdmobBannerAdapter();
        } else if (nwType.equals(AdNetwork.FACEBOOK.getName()) && AdapterSupport.isFacebookAvailable()) {
            return new FacebookBannerAdapter();
        } else if (nwType.equals(AdNetwork.VK.getName()) && AdapterSupport.isVkAvailable()) {
            return new VkBannerAdapter();
        } else if (nwType.equals(AdNetwork.APPLOVIN.getName()) && AdapterSupport.isAppLovinAvailable()) {
            return new AppLovinBannerAdapter();
        } else if (nwType.equals(AdNetwork.AMAZON.getName()) && AdapterSupport.isAmazonAvailable()) {
            return new AmazonBannerAdapter();
        } else {
            return null;
        }
    }
}
