/*
 * Stand-in for Google Mobile Ads' banner sizes (com.google.android.gms.ads.AdSize), in dp; a width
 * of -1 spans the full width the view is given.
 */
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);
    public static final AdSize SMART_BANNER = new AdSize(-1, 50);

    final int width;
    final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return (width < 0 ? "full width" : String.valueOf(width)) + "x" + height;
    }
}
