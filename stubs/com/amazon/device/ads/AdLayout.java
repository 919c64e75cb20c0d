/*
 * Stand-in for Amazon Mobile Ads' banner view (com.amazon.device.ads.AdLayout): a plain view of its
 * AdSize that, once loaded, shows that it is an Amazon ad. A load succeeds and is reported on the
 * main thread. The listener has no click callback, so a tap reports nothing.
 */
package com.amazon.device.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.TextView;

public class AdLayout extends TextView implements Ad {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AdSize adSize;
    private AdListener listener;
    private boolean destroyed;

    public AdLayout(Context context, AdSize adSize) {
        super(context);
        this.adSize = adSize;
        setGravity(Gravity.CENTER);
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        mainHandler.post(() -> {
            if (destroyed) return;
            setBackgroundColor(0xFFFF9900);
            setTextColor(Color.BLACK);
            setText("Amazon ad " + adSize);
            if (listener != null) listener.onAdLoaded(this, new AdProperties());
        });
    }

    public void destroy() {
        destroyed = true;
        listener = null;
        mainHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        setMeasuredDimension(resolveSize(Math.round(adSize.width * metrics.density), widthMeasureSpec),
                resolveSize(Math.round(adSize.height * metrics.density), heightMeasureSpec));
    }
}
