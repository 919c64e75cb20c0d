/*
 * Stand-in for Amazon Mobile Ads' ad type (com.amazon.device.ads.Ad), which its listener callbacks
 * name.
 */
package com.amazon.device.ads;

public interface Ad {
}
