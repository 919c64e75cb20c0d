package com.up.ads.core.request;

import android.content.Context;
import android.text.TextUtils;

import com.up.ads.adapter.BaseAdAdapter;
import com.up.ads.adapter.unit.AdConfig;
import com.up.ads.adapter.unit.AdNetworkConfig;
import com.up.ads.adapter.unit.AdType;
import com.up.ads.core.config.PlacementConfig;
import com.up.ads.loader.AdCallback;
import com.up.ads.loader.LoadManager;
import com.up.ads.tool.AdLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;

/**
 * The ads of one placement: loads its network units through LoadManager and picks the loaded
 * adapter to show.
 */
public class AdRequest2<T extends BaseAdAdapter> {
    private final PlacementConfig config;

    private final AdCallback<AdConfig> loadCallback = new AdCallback<AdConfig>() {
        @Override
        public void onLoaded(AdConfig unit) {
            AdLog.i("AdRequest2 " + config.getKey() + ": " + unit.getAdKey() + " loaded");
        }

        @Override
        public void onProgress(AdConfig unit, double progress) {
            AdLog.d("AdRequest2 " + config.getKey() + ": " + unit.getAdKey() + " " + progress);
        }

        @Override
        public void onError(AdConfig unit, String message) {
            AdLog.e("AdRequest2 " + config.getKey() + ": " + (unit == null ? null : unit.getAdKey()) + " failed: " + message);
        }
    };

    public AdRequest2(PlacementConfig config) {
        this.config = config;
    }

    public PlacementConfig getConfig() {
        return config;
    }

    public AdType getAdType() {
        return config.getPlacementType();
    }

    public String getPlacementId() {
        return config.placement;
    }

    /** Loads the units unless one is ready already. */
    public void preload(Context context) {
        if (getReadyNames().isEmpty()) {
            loadAd(context);
        }
    }

    /** Puts every enabled unit to load; LoadManager skips those loaded or loading. */
    public void loadAd(Context context) {
        for (AdNetworkConfig unit : config.getAdNetworks()) {
            if (unit.enabled) {
                LoadManager.getInstance().putAdToLoad(context, this, unit, loadCallback);
            }
        }
    }

    /**
     * The first ready adapter in the order the strategy gives ("weight": random by weight; a
     * network name: that network first; otherwise the units' order), with its rank as priority.
     * With none ready, useCount starts a load.
     */
    @SuppressWarnings("unchecked")
    public T createAdapter(Context context, String strategy, boolean useCount) {
        int priority = 0;
        for (AdNetworkConfig unit : ordered(strategy)) {
            priority++;
            BaseAdAdapter adapter = LoadManager.getInstance().getLoadedAd(unit.getAdKey());
            if (unit.enabled && adapter != null && adapter.isReady()) {
                adapter.setPriority(priority);
                return (T) adapter;
            }
        }
        if (useCount && context != null) {
            loadAd(context);
        }
        return null;
    }

    private ArrayList<AdNetworkConfig> ordered(final String strategy) {
        ArrayList<AdNetworkConfig> units = new ArrayList<>(config.getAdNetworks());
        if ("weight".equals(strategy)) {
            final Random random = new Random();
            final Map<AdNetworkConfig, Double> draw = new HashMap<>();
            for (AdNetworkConfig unit : units) {
                // Efraimidis-Spirakis: a larger weight draws a larger key more often.
                draw.put(unit, unit.weight <= 0 ? 0 : Math.pow(random.nextDouble(), 1.0 / unit.weight));
            }
            Collections.sort(units, new Comparator<AdNetworkConfig>() {
                @Override
                public int compare(AdNetworkConfig a, AdNetworkConfig b) {
                    return Double.compare(draw.get(b), draw.get(a));
                }
            });
        } else {
            Collections.sort(units, new Comparator<AdNetworkConfig>() {
                @Override
                public int compare(AdNetworkConfig a, AdNetworkConfig b) {
                    boolean pa = !TextUtils.isEmpty(strategy) && strategy.equals(a.network);
                    boolean pb = !TextUtils.isEmpty(strategy) && strategy.equals(b.network);
                    return pa != pb ? (pa ? -1 : 1) : Integer.compare(a.sortIndex, b.sortIndex);
                }
            });
        }
        return units;
    }

    /** The shown ad is used up: it leaves the loaded list so the next load fetches a new one. */
    public void onAdShown(T adapter, String requestId) {
        if (adapter != null && adapter.getConfig() != null) {
            LoadManager.getInstance().getLoadedAds().remove(adapter.getConfig().getAdKey());
            AdLog.i("AdRequest2 " + config.getKey() + ": shown " + adapter.getConfig().getAdKey() + " " + requestId);
        }
    }

    /** Networks of this placement with a ready ad. */
    public HashSet<String> getReadyNames() {
        HashSet<String> names = new HashSet<>();
        for (AdNetworkConfig unit : config.getAdNetworks()) {
            BaseAdAdapter adapter = LoadManager.getInstance().getLoadedAd(unit.getAdKey());
            if (adapter != null && adapter.isReady()) {
                names.add(unit.network);
            }
        }
        return names;
    }
}
