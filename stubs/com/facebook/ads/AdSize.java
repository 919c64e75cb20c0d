/*
 * Stand-in for Facebook Audience Network's banner sizes (com.facebook.ads.AdSize): full-width
 * sizes of a given height in dp; -1 fills the height the view is given.
 */
package com.facebook.ads;

public final class AdSize {
    public static final AdSize BANNER_HEIGHT_50 = new AdSize(50);
    public static final AdSize RECTANGLE_HEIGHT_250 = new AdSize(250);
    public static final AdSize INTERSTITIAL = new AdSize(-1);

    final int height;

    private AdSize(int height) {
        this.height = height;
    }
}
