/*
 * Stand-in for AppLovin's privacy settings (com.applovin.sdk.AppLovinPrivacySettings): it keeps the
 * user's consent as the app last set it.
 */
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinPrivacySettings {
    static volatile boolean hasUserConsent;

    private AppLovinPrivacySettings() {
    }

    public static void setHasUserConsent(boolean hasUserConsent, Context context) {
        AppLovinPrivacySettings.hasUserConsent = hasUserConsent;
    }
}
