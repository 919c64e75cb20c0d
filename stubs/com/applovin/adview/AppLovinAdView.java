/*
 * Stand-in for AppLovin's banner view (com.applovin.adview.AppLovinAdView): a plain view of its
 * AppLovinAdSize that, once loaded, shows that it is an AppLovin ad. A load succeeds and is
 * reported on the main thread; a tap reports a click.
 */
package com.applovin.adview;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkUtils;

/**
 * Draws a coloured text label locally instead of a fetched creative, so no network request is
 * made; the click listener fires only after a load has created an ad.
 */
public class AppLovinAdView extends TextView {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AppLovinAdSize adSize;
    private AppLovinAdLoadListener loadListener;
    private AppLovinAdClickListener clickListener;
    private AppLovinAd ad;
    private boolean destroyed;

    /**
     * The sdk argument is ignored in this stub, unlike AppLovin, whose view loads its ads through
     * the given SDK instance.
     */
    public AppLovinAdView(AppLovinSdk sdk, AppLovinAdSize adSize, Context context) {
        super(context);
        this.adSize = adSize;
        setGravity(Gravity.CENTER);
        setOnClickListener(v -> {
            if (clickListener != null && ad != null) clickListener.adClicked(ad);
        });
    }

    public void setAdLoadListener(AppLovinAdLoadListener loadListener) {
        this.loadListener = loadListener;
    }

    public void setAdClickListener(AppLovinAdClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void loadNextAd() {
        mainHandler.post(() -> {
            if (destroyed) return;
            ad = new AppLovinAd() {
            };
            setBackgroundColor(0xFF00A1E0);
            setTextColor(Color.WHITE);
            setText("AppLovin ad");
            if (loadListener != null) loadListener.adReceived(ad);
        });
    }

    public void destroy() {
        destroyed = true;
        loadListener = null;
        clickListener = null;
        mainHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Context context = getContext();
        int width = adSize.getWidth() < 0 ? getResources().getDisplayMetrics().widthPixels
                : AppLovinSdkUtils.dpToPx(context, adSize.getWidth());
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(AppLovinSdkUtils.dpToPx(context, adSize.getHeight()), heightMeasureSpec));
    }
}
