/*
 * Stand-in for Facebook Audience Network's banner view (com.facebook.ads.AdView): a plain view of
 * its AdSize that, once loaded, shows that it is a Facebook ad. A load succeeds and is reported on
 * the main thread; a tap reports a click.
 */
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView implements Ad {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String placementId;
    private final AdSize adSize;
    private AdListener adListener;
    private boolean loaded;
    private boolean destroyed;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
        this.adSize = adSize;
        setGravity(Gravity.CENTER);
        setOnClickListener(v -> {
            if (adListener != null && loaded) adListener.onAdClicked(this);
        });
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd() {
        mainHandler.post(() -> {
            if (destroyed) return;
            loaded = true;
            setBackgroundColor(0xFF3B5998);
            setTextColor(Color.WHITE);
            setText("Facebook ad\n" + placementId);
            if (adListener != null) adListener.onAdLoaded(this);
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
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int height = adSize.height < 0 ? metrics.heightPixels : Math.round(adSize.height * metrics.density);
        setMeasuredDimension(resolveSize(metrics.widthPixels, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }
}
