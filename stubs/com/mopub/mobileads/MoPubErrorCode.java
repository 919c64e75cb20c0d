/* Stand-in for MoPub's error codes (com.mopub.mobileads.MoPubErrorCode); the stand-in's loads never fail. */
package com.mopub.mobileads;

public enum MoPubErrorCode {
}
