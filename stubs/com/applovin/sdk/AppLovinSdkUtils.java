/*
 * Stand-in for AppLovin's helpers (com.applovin.sdk.AppLovinSdkUtils): the SDK key from the app
 * manifest's meta-data "applovin.sdk.key", and dp to pixels.
 */
package com.applovin.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class AppLovinSdkUtils {
    private AppLovinSdkUtils() {
    }

    public static String retrieveSdkKey(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString("applovin.sdk.key");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
