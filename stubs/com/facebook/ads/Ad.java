/*
 * Stand-in for Facebook Audience Network's ad type (com.facebook.ads.Ad), which its listener
 * callbacks name.
 */
package com.facebook.ads;

public interface Ad {
}
