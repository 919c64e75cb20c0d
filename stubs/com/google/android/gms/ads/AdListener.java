/*
 * Stand-in for Google Mobile Ads' banner listener (com.google.android.gms.ads.AdListener), with the
 * callbacks the SDK's AdMob banner adapter overrides.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public abstract void onAdLoaded();

    public abstract void onAdFailedToLoad(int errorCode);

    /** A tap on the ad takes the user out of the app to the advertiser. */
    public abstract void onAdLeftApplication();
}
