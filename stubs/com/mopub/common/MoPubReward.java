/* Stand-in for MoPub's reward (com.mopub.common.MoPubReward): passed to onRewardedVideoCompleted; nobody reads it. */
package com.mopub.common;

public class MoPubReward {
}
