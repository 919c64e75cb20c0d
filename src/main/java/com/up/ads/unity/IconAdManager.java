/*
 * Shows one promoted app's icon over the game's content view and reports display and click events
 * to the game. showIcon picks the first configured ad whose unpacked image file decodes. Then, on
 * the UI thread, it replaces any icon under the same type key, scales position and size from game
 * pixels to screen pixels, and records the view in mIcons. removeIcon takes an icon away by that
 * key, and a click fires the tracking URL, opens the landing page and sends EVENT_CLICKED.
 * setGameActivity must come first, since nothing is shown without an activity.
 */
package com.up.ads.unity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.up.ads.abtest.HttpRequest;
import com.up.ads.adapter.unit.AdInfo;
import com.up.ads.core.config.AdConfigRegistry;
import com.up.ads.file.FilePaths;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Unity Icon 广告：在游戏画面指定位置显示一个推广应用的图标，点击打开推广页面。
 */
public class IconAdManager {
    public static final String EVENT_DISPLAYED = "icon_didshow";
    public static final String EVENT_CLICKED = "icon_didclick";

    private static IconAdManager sInstance;

    /**
     * A weak reference, so the singleton does not keep a finished activity alive; once it is
     * collected, showIcon and removeIcon do nothing.
     */
    private WeakReference<Activity> mGameActivity;
    private PolyProxyCallback mPolyProxyCallback;
    /**
     * 按请求时机保存正在显示的图标
     */
    private final Map<String, View> mIcons = new HashMap<>();

    public static synchronized IconAdManager getInstance() {
        if (sInstance == null) {
            sInstance = new IconAdManager();
        }
        return sInstance;
    }

    public void setGameActivity(Activity activity) {
        mGameActivity = new WeakReference<>(activity);
    }

    public void setPolyProxyCallback(PolyProxyCallback polyProxyCallback) {
        mPolyProxyCallback = polyProxyCallback;
    }

    /**
     * 坐标与大小是游戏中的像素，按 screenWidth 与实际屏幕宽度的比例换算。
     * 取第一个图标可用的推广，同一时机已有图标时先移除。
     */
    public void showIcon(final int x, final int y, final int width, final int height, final int screenWidth, final String type) {
        final Activity activity = mGameActivity == null ? null : mGameActivity.get();
        if (activity == null || AdConfigRegistry.getInstance() == null) {
            return;
        }
        ArrayList<AdInfo> ads = AdConfigRegistry.getInstance().getAds();
        if (ads == null) {
            return;
        }
        AdInfo offer = null;
        Bitmap icon = null;
        // Decoding runs on the caller's thread, and the loop stops at the first ad whose image
        // decodes, skipping ads whose file is missing or unreadable. If every decode fails, offer
        // stays null and nothing is shown.
        for (AdInfo adInfo : ads) {
            icon = BitmapFactory.decodeFile(FilePaths.getUnzipFile(adInfo.fileName).getAbsolutePath());
            if (icon != null) {
                offer = adInfo;
                break;
            }
        }
        if (offer == null) {
            return;
        }
        final AdInfo iconOffer = offer;
        final Bitmap iconBitmap = icon;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Removing first keeps at most one icon per type, so a second showIcon with the
                // same type replaces the view instead of stacking another on top.
                removeIconView(type);
                // Example: a game screenWidth of 720 on a display 1080 pixels wide gives scale
                // 1.5, so x=100 and width=96 become leftMargin 150 and width 144. A screenWidth of
                // 0 or below keeps game pixels unchanged. The int casts truncate toward zero.
                float scale = screenWidth > 0 ? (float) activity.getResources().getDisplayMetrics().widthPixels / screenWidth : 1f;
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (width * scale), (int) (height * scale));
                // Margins are measured from the top-left corner of the content view.
                params.gravity = Gravity.TOP | Gravity.LEFT;
                params.leftMargin = (int) (x * scale);
                params.topMargin = (int) (y * scale);
                ImageView iconView = new ImageView(activity);
                iconView.setScaleType(ImageView.ScaleType.FIT_XY);
                iconView.setImageBitmap(iconBitmap);
                iconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onIconClicked(activity, iconOffer, type);
                    }
                });
                ((ViewGroup) activity.findViewById(android.R.id.content)).addView(iconView, params);
                mIcons.put(type, iconView);
                // The state carries the offer's title and the message carries the type key.
                send(EVENT_DISPLAYED, iconOffer.title, type);
            }
        });
    }

    public void removeIcon(final String type) {
        Activity activity = mGameActivity == null ? null : mGameActivity.get();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                removeIconView(type);
            }
        });
    }

    private void removeIconView(String type) {
        View old = mIcons.remove(type);
        if (old != null && old.getParent() instanceof ViewGroup) {
            ((ViewGroup) old.getParent()).removeView(old);
        }
    }

    private void onIconClicked(Activity activity, AdInfo offer, String type) {
        // The tracking URL is sent before the page opens; a null or empty URL skips this step.
        if (!TextUtils.isEmpty(offer.clickTrackUrl)) {
            HttpRequest.sendAdCallbackUrl(offer.clickTrackUrl);
        }
        if (!TextUtils.isEmpty(offer.landingUrl)) {
            // If no activity can handle the URL, the catch keeps the click from crashing, and the
            // click event is still sent.
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(offer.landingUrl)));
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        send(EVENT_CLICKED, offer.title, type);
    }

    private void send(String event, String state, String message) {
        if (mPolyProxyCallback != null) {
            mPolyProxyCallback.sendToUnity(event, state, message);
        }
    }
}
