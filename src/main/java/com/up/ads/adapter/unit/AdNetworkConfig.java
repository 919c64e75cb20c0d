package com.up.ads.adapter.unit;

/**
 * A network unit as a placement lists it: name is the network, the label is the key LoadManager
 * keeps its adapter under.
 */
public class AdNetworkConfig extends AdConfig {

    public AdNetworkConfig(AdType adType) {
        super(adType);
    }

    public String getLabel() {
        return getAdKey();
    }
}
