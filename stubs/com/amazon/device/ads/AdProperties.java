/*
 * Stand-in for Amazon Mobile Ads' loaded-ad properties (com.amazon.device.ads.AdProperties), handed
 * to the load callback; the SDK reads none of them.
 */
package com.amazon.device.ads;

public final class AdProperties {
    AdProperties() {
    }
}
