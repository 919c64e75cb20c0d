package com.beldedor.playablead.business;

import android.content.Context;

/**
 * The Context the playable-ad SDK works in. The ad SDK sets it when it starts this part; it may be
 * the live Activity, which lets the launcher start the playable without a transition.
 */
public class AppContext {

    private static Context context;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
        AppContext.context = context;
    }
}
