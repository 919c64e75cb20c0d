package com.up.ads.adapter.exit.inner.single;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.up.ads.adapter.exit.inner.ExitAdCallback;
import com.up.ads.adapter.unit.AdInfo;
import com.up.ads.uff3f.advertising.EventReporter;
import com.up.ads.core.config.AdConfigRegistry;
import com.up.ads.file.FilePaths;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.UUID;

/**
 * Registry of live ads keyed by a random UUID, so the activity can find its ad from a string
 * intent extra. Entries are weak references, so the map does not keep an ad alive.
 */
public class InnerSingleExitAd {
    private static HashMap<String, WeakReference<InnerSingleExitAd>> instances = new HashMap<String, WeakReference<InnerSingleExitAd>>();

    /**
     * An unknown or collected name throws inside the try. It is logged and null is returned.
     */
    public static InnerSingleExitAd getInstance(String instanceName) {
        InnerSingleExitAd ad = null;
        try {
            ad = instances.get(instanceName).get();
        }
        catch (Throwable e) {
            EventReporter.getInstance().logError(
                "InnerSingleExitAd newInstance: " + e.getMessage()
            );
        }
        return ad;
    }

    private ExitAdCallback listener;

    private boolean loaded;

    private AdInfo adInfo;

    private Bitmap portraitBitmap;

    private Bitmap landscapeBitmap;

    private WeakReference<Context> contextRef;

    private String affJson;

    private String instanceId;

    private boolean showMore;

    private String placement;

    /**
     * The context is held weakly. show() fails and only logs once it has been collected.
     */
    public InnerSingleExitAd(Context context) {
        contextRef = new WeakReference<Context>(context);
        instanceId = UUID.randomUUID().toString();
        if (instances == null) {
            instances = new HashMap<String, WeakReference<InnerSingleExitAd>>();
        }
        instances.put(instanceId, new WeakReference<InnerSingleExitAd>(this));
    }

    // Picks an ad at random, weighted by each ad's weight; falls back to the first ad.
    private AdInfo getRandomAdInfo() {
        ArrayList<AdInfo> ads = AdConfigRegistry.getInstance().getAds();
        AdInfo info = null;
        if (ads == null || ads.isEmpty()) {
            return info;
        }
        try {
            int total = 0;
            int roll = 0;
            int curWeight = 0;

            // Example: weights 2 and 3 give total 5 and roll in 0..4. The running sums are 2
            // and 5, and since the test is <, roll 0–1 picks the first ad and 2–4 the second.
            // When the total is 0, nothing matches and the first ad is taken.
            for (AdInfo ad : ads) {
                total = total + ad.weight;
            }

            if (total > 0) {
                Random random = new Random();
                roll = random.nextInt(total);
            }

            curWeight = 0;
            for (AdInfo ad : ads) {
                curWeight = curWeight + ad.weight;
                if (roll < curWeight) {
                    info = ad;
                    break;
                }
            }
        }
        catch (Throwable e) {
            info = null;
            EventReporter.getInstance().logError(
                "InnerSingleExitAd getRandomAdInfo: " + e.getMessage()
            );
        }
        if (info == null) {
            info = ads.get(0);
        }
        return info;
    }

    public Bitmap getLandscapeBitmap() {
        return landscapeBitmap;
    }

    public ExitAdCallback getListener() {
        return listener;
    }

    public Bitmap getPortraitBitmap() {
        return portraitBitmap;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void load() {
        // loaded is cleared first, so any failure below leaves it false.
        loaded = false;
        try {
            adInfo = getRandomAdInfo();
            // Both bitmaps are decoded from files named by the ad's keys. If adInfo is null, the
            // first decode throws, and the failure is reported below.
            portraitBitmap = BitmapFactory.decodeFile(
                FilePaths.getResourceFile(adInfo.portraitKey).getAbsolutePath()
            );
            landscapeBitmap = BitmapFactory.decodeFile(
                FilePaths.getResourceFile(adInfo.landscapeKey)
                    .getAbsolutePath()
            );
            // Both orientations must decode, or the load fails with code 0.
            if (
                adInfo == null || landscapeBitmap == null ||
                portraitBitmap == null
            ) {
                if (listener != null) {
                    listener.onLoadFailed(0);
                }
                return;
            }
            loaded = true;
            if (listener != null) {
                listener.onLoadSuccess();
            }
        }
        catch (Throwable e) {
            EventReporter.getInstance().logError(
                "InnerSingleExitAd load: " + e.getMessage()
            );
            if (listener != null && !loaded) {
                listener.onLoadFailed(0);
            }
        }
    }

    public void setListener(ExitAdCallback listener) {
        this.listener = listener;
    }

    public void setAffJson(String affJson) {
        this.affJson = affJson;
    }

    /**
     * NEW_TASK allows starting the activity from a context that is not an Activity.
     */
    public void show(String requestId) {
        try {
            Intent intent = new Intent(
                contextRef.get(),
                UPInnerSingleExitAdActivity.class
            );
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The activity reads these extras back under the same keys.
            intent.putExtra("name", instanceId);
            intent.putExtra("showMore", showMore);
            intent.putExtra("affJson", affJson);
            intent.putExtra("placement", placement);
            intent.putExtra("requestId", requestId);
            contextRef.get().startActivity(intent);
        }
        catch (Throwable e) {
            EventReporter.getInstance().logError(
                "InnerSingleExitAd show: " + e.getMessage()
            );
        }
        // The shown ad is used up: the next load picks again. Until then adInfo and both bitmaps,
        // which the activity reads from this instance when it builds its views, stay as they are.
        loaded = false;
    }

    public void setShowMore(boolean showMore) {
        this.showMore = showMore;
    }

    public AdInfo getAdInfo() {
        return adInfo;
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }
}
