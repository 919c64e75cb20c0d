/*
 * Stand-in for AdMob's own mediation adapter class (com.google.ads.mediation.admob.AdMobAdapter).
 * The SDK only names its class, as the key of the extras bundle it hands to AdMob.
 */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
    private AdMobAdapter() {
    }
}
