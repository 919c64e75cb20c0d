/*
 * Starts one online-config fetch per process, and the started flag blocks repeat init calls while
 * a fetch runs or after it succeeded. On success the data goes to AdPrefs if the SDK has a
 * context. On failure the flag is cleared so a later init retries.
 */
package com.up.ads.remote;

import android.content.Context;

import com.up.ads.UPAdsSdk;
import com.up.ads.abtest.HttpRequest;
import com.up.ads.abtest.callback.Callback;
import com.up.ads.tool.AdLog;

/**
 * Fetches the online (remote) config once per launch and keeps it in AdPrefs.
 */
public class ConfigLoader {
    private static boolean started;

    public static synchronized void init() {
        if (started) {
            return;
        }
        started = true;
        HttpRequest.getOnlineConfig(new Callback<String>() {
            @Override
            public void onSuccess(String data) {
                Context context = UPAdsSdk.getContext();
                if (context != null) {
                    AdPrefs.getInstance().saveConfig(context, data);
                }
                AdLog.i("ConfigLoader online config: " + data);
            }

            @Override
            public void onFailed(Exception e) {
                // Takes the same lock init holds, so this reset and init's check of started are
                // ordered.
                synchronized (ConfigLoader.class) {
                    started = false;
                }
                AdLog.e("ConfigLoader online config failed: " + e);
            }
        });
    }
}
