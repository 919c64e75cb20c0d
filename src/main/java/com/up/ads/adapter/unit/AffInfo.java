package com.up.ads.adapter.unit;

/**
 * What a network unit reports about itself in events: its network, its config as JSON, and the
 * game's placement it was last shown for.
 */
public class AffInfo {
    public String network;//广告网络名
    public String affInfoString;
    public String cpPlacement;

    public String getPlacement() {
        return cpPlacement;
    }
}
