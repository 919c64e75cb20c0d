/*
 * Stand-in for Google Mobile Ads' banner view (com.google.android.gms.ads.AdView): a plain view of
 * its AdSize that, once loaded, shows that it is an AdMob ad. A load succeeds and is reported on the
 * main thread; a tap is reported as the ad leaving the application, which is how a click shows.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;
    /** The last request loaded, with its extras. */
    AdRequest request;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setOnClickListener(v -> {
            if (adListener != null && request != null) adListener.onAdLeftApplication();
        });
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(final AdRequest adRequest) {
        mainHandler.post(() -> {
            if (destroyed) return;
            request = adRequest;
            setBackgroundColor(0xFF4285F4);
            setTextColor(Color.WHITE);
            setText("AdMob ad " + adSize + "\n" + adUnitId);
            if (adListener != null) adListener.onAdLoaded();
        });
    }

    public void destroy() {
        destroyed = true;
        adListener = null;
        mainHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (adSize == null) return;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = adSize.width < 0 ? metrics.widthPixels : Math.round(adSize.width * metrics.density);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(Math.round(adSize.height * metrics.density), heightMeasureSpec));
    }
}
