package com.up.ads.core.config;

import com.up.ads.adapter.unit.AdConfig;
import com.up.ads.adapter.unit.AdNetworkConfig;
import com.up.ads.adapter.unit.AdType;

import java.util.ArrayList;

/**
 * The config of one placement (kept under "<AdType>_<placement>"): its network units, load mode,
 * show delays and limits.
 */
public class PlacementConfig {
    public AdType type;
    public String placement;
    public String adType = "normal";//load mode: "boot" loads on every ready check
    public long minDelay;//ms
    public long maxDelay;//ms
    public boolean removeMsg;
    public boolean showAd = true;
    public long minWatchTime;//s
    public long showInterval;//ms between two shows
    public int dailyCap;//shows a day, 0 = no limit
    AdShowConfig showConfig;
    final ArrayList<AdNetworkConfig> adNetworks = new ArrayList<>();

    public String getKey() {
        return type + "_" + placement;
    }

    public AdType getPlacementType() {
        return type;
    }

    public String getAdType() {
        return adType;
    }

    public AdShowConfig getShowConfig() {
        return showConfig;
    }

    public long getMinDelay() {
        return minDelay;
    }

    public long getMaxDelay() {
        return maxDelay;
    }

    public boolean isRemoveMsgEnabled() {
        return removeMsg;
    }

    public boolean isShowAd() {
        return showAd;
    }

    public long getMinWatchTime() {
        return minWatchTime;
    }

    public ArrayList<AdNetworkConfig> getAdNetworks() {
        return adNetworks;
    }

    public ArrayList<AdConfig> getAdConfigs() {
        return new ArrayList<AdConfig>(adNetworks);
    }
}
