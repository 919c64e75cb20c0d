/*
 * Stand-in for the interstitial adapter plug-ins that the ad SDK loads at run time
 * (DexLoadHelper); AdapterFactory finds this class by name when no plug-in supplies one. It loads
 * at once and shows a plain full-screen placeholder with a close button.
 */
package com.up.ads.plugin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.up.ads.UPAdsSdk;
import com.up.ads.adapter.BaseAdAdapter;
import com.up.ads.adapter.unit.AdType;
import com.up.ads.loader.AdCallback;
import com.up.ads.uff3f.advertising.TaskScheduler;

/**
 * Treats each load as done at once and shows a full-screen placeholder dialog; a tap on its text
 * reports a click, and closing the dialog, by button or otherwise, reports the ad closed. A show
 * uses up the load, so the next show needs a new load.
 */
public class InterstitialPluginAdapter extends BaseAdAdapter {
    private boolean loaded;
    private Dialog dialog;

    @Override
    public AdType getAdType() {
        return AdType.INTERSTITIAL;
    }

    @Override
    public String getType() {
        return config != null ? config.network : "stand-in";
    }

    @Override
    public void load(AdCallback<String> callback) {
        loaded = true;
        if (callback != null) {
            callback.onLoaded(config.getAdKey());
        }
    }

    @Override
    public boolean isReady() {
        return loaded;
    }

    @Override
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        TaskScheduler.runOnMain(new Runnable() {
            @Override
            public void run() {
                Context context = UPAdsSdk.getContext();
                // A dialog needs an activity context; without one the show is reported as failed.
                if (!(context instanceof Activity) || adUnit == null) {
                    if (adUnit != null) {
                        adUnit.onAdFailed();
                    }
                    return;
                }
                FrameLayout root = new FrameLayout(context);
                root.setBackgroundColor(Color.DKGRAY);
                TextView ad = new TextView(context);
                ad.setText(getType() + " " + getAdType() + " ad (stand-in)");
                ad.setTextColor(Color.WHITE);
                ad.setGravity(Gravity.CENTER);
                ad.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        adUnit.onAdClicked();
                    }
                });
                root.addView(ad, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                Button close = new Button(context);
                close.setText("Close");
                close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                root.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.TOP | Gravity.END));
                dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                dialog.setContentView(root);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        dialog = null;
                        onClosed();
                    }
                });
                dialog.show();
                adUnit.onAdOpened();
            }
        });
    }

    protected void onClosed() {
        adUnit.onAdClosed();
    }

    @Override
    public void destroy() {
        loaded = false;
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
