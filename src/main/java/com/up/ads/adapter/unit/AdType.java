package com.up.ads.adapter.unit;

/**
 * Ad formats; name() is the prefix of a placement's config key, e.g. "REWARDVIDEO_default".
 */
public enum AdType {
    BANNER, RECTANGLE, INTERSTITIAL, REWARDVIDEO, EXIT
}
