/*
 * Maps each supported ad network to the lowercase name that ad configs use. getName and getKey
 * return the same string, so units are matched by that name.
 */
package com.up.ads.adapter.unit;

/**
 * Ad networks by the name the ad configs give them.
 */
public enum AdNetwork {
    ADCOLONY("adcolony"),
    ADMOB("admob"),
    ADMOB_NEW("admob_new"),
    ADMOB_R("admob_r"),
    AMAZON("amazon"),
    APPLOVIN("applovin"),
    CHARTBOOST("chartboost"),
    EXIT_INNER_LIST("exit_inner_list"),
    /**
     * parsePlacement gives the single-offer exit adapter only to units with this name. Every other
     * exit unit without an adapterName gets the list adapter.
     */
    EXIT_INNER_SINGLE("exit_inner_single"),
    FACEBOOK("facebook"),
    FACEBOOK_R("facebook_r"),
    INNER("inner"),
    IRONSOURCE("ironsource"),
    IRONSOURCE_R("ironsource_r"),
    MAIO("maio"),
    NEND("nend"),
    PLAYABLEADS("playableads"),
    PLAYABLEADS_INNER("playableads_inner"),
    UNITY("unity"),
    VK("vk"),
    VUNGLE("vungle");

    private final String name;

    AdNetwork(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return getName();
    }
}
