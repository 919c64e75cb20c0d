/*
 * Stand-in for AppLovin's loaded ad (com.applovin.sdk.AppLovinAd), which its listener callbacks
 * name.
 */
package com.applovin.sdk;

public interface AppLovinAd {
}
