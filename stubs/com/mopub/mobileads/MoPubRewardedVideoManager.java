/*
 * Stand-in for MoPub's rewarded-video manager (com.mopub.mobileads.MoPubRewardedVideoManager):
 * init ties the rewarded videos to the activity's main looper, where their callbacks run.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;

public class MoPubRewardedVideoManager {
    static Handler handler;

    public static void init(Activity activity) {
        handler = new Handler(activity.getMainLooper());
    }
}
