/*
 * Chooses a number of ads from the configured list by weighted random draw without repeats,
 * decodes each chosen ad's image from its unzipped file, and reports the outcome through an
 * ExitAdCallback. Each object registers itself under a random UUID in a static map of weak
 * references. show passes that id to UPInnerListExitAdActivity, which looks the object up with
 * findInstance and reads its chosen ads, bitmap map and listener directly. Callers set the count,
 * listener and display options before loadAds, and call show only after a successful load.
 */
package com.up.ads.adapter.exit.inner.list;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.up.ads.adapter.exit.inner.ExitAdCallback;
import com.up.ads.adapter.unit.AdInfo;
import com.up.ads.uff3f.advertising.EventReporter;
import com.up.ads.core.config.AdConfigRegistry;
import com.up.ads.file.FilePaths;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class InnerListExitAd {

    /**
     * Static registry keyed by instance id. The weak values let an unreferenced ad be collected,
     * after which findInstance returns null for its id. Entries are added here and never removed.
     */
    private static HashMap<String, WeakReference<InnerListExitAd>> instances = new HashMap<>();
    private String placement;

    public ExitAdCallback getListener() {
        return listener;
    }
    public void setAffJson(String affJson) {
        this.affJson = affJson;
    }
    private String affJson;


    public static InnerListExitAd findInstance(String name) {
        InnerListExitAd ad = null;
        try {
            // An unknown name gives a null reference whose dereference throws; the error is logged
            // and null is returned, the same result as for a collected instance.
            WeakReference<InnerListExitAd> adRef = instances.get(name);
            ad = adRef.get();
        } catch (Throwable e) {
            EventReporter.getInstance().logError("InnerListExitAd newInstance: " + e.getMessage());
        }
        return ad;
    }
    private ExitAdCallback listener;
    private boolean showMore;
    private int adCount;
    /**
     * Ads chosen by the last load, in pick order; the activity shares this same list.
     */
    private ArrayList<AdInfo> selectedAds = new ArrayList<>();
    public ArrayList<AdInfo> getSelectedAds() {
        return selectedAds;
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }

    public Map<String, Bitmap> getBitmapCache() {
        return bitmapCache;
    }

    /**
     * Decoded images keyed by ad id, shared with the activity and its list adapter.
     */
    private Map<String, Bitmap> bitmapCache = new HashMap<>();

    /**
     * Held weakly so the ad does not keep a context alive; show starts the activity through it.
     */
    private WeakReference<Context> contextRef;
    private boolean loaded;
    /**
     * Working copy of the configured ads. Each pick is removed from it, so an ad is chosen at most
     * once per load.
     */
    private ArrayList<AdInfo> candidates = new ArrayList<>();
    private String instanceId;

    public InnerListExitAd(Context context) {
        contextRef = new WeakReference<>(context);
        this.instanceId = UUID.randomUUID().toString();
        if (instances == null) {
            instances = new HashMap();
        }
        instances.put(this.instanceId, new WeakReference<>(this));
    }

    private AdInfo pickRandomAd() {
        AdInfo adInfo = null;
        if (candidates == null || candidates.isEmpty()) {
            return null;
        }
        try {
            int totalWeight = 0;

            // The first pass sums all weights. The update clause runs after each next(), so it
            // adds the weight of the ad just read.
            for (Iterator weightIterator = candidates.iterator(); weightIterator.hasNext(); totalWeight += adInfo.weight) {
                adInfo = (AdInfo) weightIterator.next();
            }

            // With a total of zero, random stays 0. If every weight is zero, no ad passes random <
            // curWeight, and the first candidate is returned after the loop.
            int random = totalWeight > 0 ? (new Random()).nextInt(totalWeight) : 0;
            int curWeight = 0;
            Iterator pickIterator = candidates.iterator();

            while (pickIterator.hasNext()) {
                adInfo = (AdInfo) pickIterator.next();
                curWeight += adInfo.weight;
                // Example: weights 2 and 3 give a total of 5 and random 0..4. Values 0..1 pick the
                // first ad and 2..4 pick the second.
                if (random < curWeight) {
                    return adInfo;
                }
            }
        } catch (Throwable e) {
            EventReporter.getInstance().logError("InnerListExitAd getRandomAdInfo: " + e.getMessage());
        }
        // Reached when the draw selects nothing or an error was thrown; the first candidate is the
        // fallback.
        adInfo = candidates.get(0);
        return adInfo;
    }

    public void loadAds() {
        loaded = false;
        ArrayList<AdInfo> adInfos = AdConfigRegistry.getInstance().getAds();
        // With no configured ads, the load fails with code 0.
        if(adInfos == null || adInfos.isEmpty()) {
            if (listener != null) {
                listener.onLoadFailed(0);
            }
            return;
        }

        try {
            candidates.clear();
            candidates.addAll(adInfos);
            selectedAds.clear();
            // Each pick removes the ad from candidates, so asking for more ads than are configured
            // stops adding once the candidates run out. A count of zero or less picks none, and
            // the load then fails.
            for (int i = 0; i < adCount; i++) {
                AdInfo adInfo = pickRandomAd();
                if(adInfo != null) {
                    candidates.remove(adInfo);
                    selectedAds.add(adInfo);
                }
            }

            if (selectedAds != null && !selectedAds.isEmpty()) {
                Iterator<AdInfo> adIterator = selectedAds.iterator();
                while (adIterator.hasNext()) {
                    AdInfo adInfo = adIterator.next();
                    // An ad whose image cannot be decoded is dropped from the selection through
                    // the iterator, which keeps the list consistent while looping.
                    File imgFile = FilePaths.getUnzipFile(adInfo.fileName);
                    String resFullName = imgFile.getAbsolutePath();
                    Bitmap bitmap = BitmapFactory.decodeFile(resFullName);
                    if (bitmap != null) {
                        bitmapCache.put(adInfo.id, bitmap);
                    } else {
                        adIterator.remove();
                    }
                }
            }

            // Success needs at least one ad with an image. For example, three picks with one
            // unreadable image still load, with two ads.
            if (selectedAds != null && !selectedAds.isEmpty()) {
                loaded = true;
                if (listener != null) {
                    listener.onLoadSuccess();
                }
            } else if (listener != null) {
                listener.onLoadFailed(0);
            }
        } catch (Throwable e) {
            EventReporter.getInstance().logError("InnerListExitAd load: " + e.getMessage());
        }
    }

    public void setAdCount(int count) {
        this.adCount = count;
    }

    public void setListener(ExitAdCallback listener) {
        this.listener = listener;
    }

    public void setShowMore(boolean showMore) {
        this.showMore = showMore;
    }

    public void show(String requestId) {
        try {
            // The new-task flag lets the activity start from a non-activity context. A collected
            // context leads to an exception that is only logged.
            Intent intent = new Intent(contextRef.get(), UPInnerListExitAdActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(UPInnerListExitAdActivity.INSTANCE_NAME, this.instanceId);
            intent.putExtra(UPInnerListExitAdActivity.SHOW_MORE_KEY, showMore);
            intent.putExtra(UPInnerListExitAdActivity.AFF_JSON, affJson);
            intent.putExtra(UPInnerListExitAdActivity.PLACEMENT, placement);
            intent.putExtra(UPInnerListExitAdActivity.REQUEST_ID, requestId);
            contextRef.get().startActivity(intent);
        } catch (Throwable e) {
            EventReporter.getInstance().logError("InnerListExitAd show: " + e.getMessage());
        }
        // The shown pick is used up: the next load picks again. The activity reads selectedAds and
        // bitmapCache by reference, so they stay as they are until then.
        loaded = false;
    }

    public boolean isLoaded() {
        return loaded;
    }
}
