/*
 * Stand-in for myTarget's privacy settings (com.my.target.common.MyTargetPrivacy): it keeps the
 * user's consent as the app last set it.
 */
package com.my.target.common;

public final class MyTargetPrivacy {
    static volatile boolean userConsent;

    private MyTargetPrivacy() {
    }

    public static void setUserConsent(boolean userConsent) {
        MyTargetPrivacy.userConsent = userConsent;
    }
}
