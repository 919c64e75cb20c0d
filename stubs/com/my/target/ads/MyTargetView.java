/*
 * Stand-in for myTarget's banner view (com.my.target.ads.MyTargetView): a plain view of the size
 * given to init (0 = 320x50, 1 = 300x250) that shows it is a myTarget ad once started. A load
 * succeeds and is reported on the main thread; a tap reports a click.
 */
package com.my.target.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.TextView;

public class MyTargetView extends TextView {
    public interface MyTargetViewListener {
        void onLoad(MyTargetView myTargetView);

        void onNoAd(String reason, MyTargetView myTargetView);

        void onClick(MyTargetView myTargetView);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int slotId;
    private int width = 320;
    private int height = 50;
    private MyTargetViewListener listener;
    private boolean loaded;
    private boolean destroyed;

    public MyTargetView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setOnClickListener(v -> {
            if (listener != null && loaded) listener.onClick(this);
        });
    }

    public void init(int slotId, int adSize) {
        this.slotId = slotId;
        // Any adSize other than 1, including 2, keeps 320x50 in this stub; myTarget takes 2 as a
        // 728x90 banner.
        if (adSize == 1) {
            width = 300;
            height = 250;
        }
    }

    public void setListener(MyTargetViewListener listener) {
        this.listener = listener;
    }

    /**
     * This stub never calls onNoAd; myTarget calls it with a reason when no ad is served.
     */
    public void load() {
        mainHandler.post(() -> {
            if (destroyed) return;
            loaded = true;
            if (listener != null) listener.onLoad(this);
        });
    }

    /** Shows the loaded ad. */
    public void start() {
        if (!loaded || destroyed) return;
        setBackgroundColor(0xFFE8412C);
        setTextColor(Color.WHITE);
        setText("myTarget ad " + width + "x" + height + "\nslot " + slotId);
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
        setMeasuredDimension(resolveSize(Math.round(width * metrics.density), widthMeasureSpec),
                resolveSize(Math.round(height * metrics.density), heightMeasureSpec));
    }
}
