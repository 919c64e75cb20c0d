/*
 * Coordinates ad loading per AdConfig key so that repeated requests for one key share a single
 * adapter and a single load in flight. putAdToLoad registers the caller's callback first. It then
 * tries an adapter that is already loaded, then one that is loading, then a cached instance. Only
 * if those checks don't settle the request does it create an adapter through AdapterFactory and
 * start its load. The adapter's load callback moves the key from loadingAds to loadedAds, reports
 * analytics events and notifies every callback for the key after a short delay. A 60-second timer
 * reports a timeout for any key still loading.
 */
package com.up.ads.loader;

import android.content.Context;
import android.text.TextUtils;

import com.up.ads.UPAdsSdk;
import com.up.ads.core.config.AdConfigManager;
import com.up.ads.core.request.AdRequest2;
import com.up.ads.adapter.BaseAdAdapter;
import com.up.ads.adapter.common.cache.CachedAdapter;
import com.up.ads.adapter.unit.AdConfig;
import com.up.ads.adapter.unit.AdType;
import com.up.ads.adapter.unit.AdapterFactory;
import com.up.ads.remote.AdPrefs;
import com.up.ads.report.AdsReporter;
import com.up.ads.report.DebugLog;
import com.up.ads.strings.AdKeys;
import com.up.ads.tool.AdLog;
import com.up.ads.uff3f.advertising.EventReporter;
import com.up.ads.uff3f.advertising.TaskScheduler;
import com.up.ads.uff3f.decode.CharsetConfig;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tracks ad adapters by AdConfig.getAdKey() in three maps. loadingAds holds adapters with a load in
 * flight, loadedAds holds adapters handed out as loaded, and cachedAds holds the adapter instance
 * reused for each key. Every callback registered under a key hears every later outcome for that
 * key.
 */
public class LoadManager {
    /**
     * volatile makes the double-checked locking in getInstance work, so a thread that reads a
     * non-null instance also sees its fully built fields.
     */
    private static volatile LoadManager instance;
    private Map<String, BaseAdAdapter> loadedAds = new ConcurrentHashMap<>();
    private Map<String, BaseAdAdapter> loadingAds = new ConcurrentHashMap<>();
    private Map<String, BaseAdAdapter> cachedAds = new ConcurrentHashMap<>();
    /**
     * Holds the last config passed to putAdToLoad for each key. Deferred notifications read this
     * map instead of the config a caller passed, so a newer request for the same key changes what
     * earlier callbacks receive.
     */
    private Map<String, AdConfig> adConfigs = new ConcurrentHashMap<>();
    /**
     * Used as a set of keys: the value is always the empty string. A key is present from a failed
     * load until the next successful one.
     */
    private Map<String, String> loadErrors = new ConcurrentHashMap<>();
    /**
     * These lists are only ever added to here. CopyOnWriteArrayList lets the scheduled
     * notification loops iterate while addCallback appends.
     */
    private Map<String, CopyOnWriteArrayList<AdCallback>> callbacks = new ConcurrentHashMap<>();

    /**
     * Lazily creates the singleton, locking only while instance is still null.
     */
    public static LoadManager getInstance() {
        if (instance == null) {
            synchronized (LoadManager.class) {
                if (null == instance) {
                    instance = new LoadManager();
                }
            }
        }
        return instance;
    }

    /**
     * Builds an analytics event name from a per-type prefix plus the given suffix. For example,
     * REWARDVIDEO with suffix X yields "_NEW_RDA_" + X. Any other ad type, or an exception while
     * reading the type, returns the initial value unchanged.
     */
    private String getLogKey(AdRequest2 request, String type) {
        String logEventName = "";
        try {
            if (request.getAdType() == AdType.INTERSTITIAL) {
                logEventName = "_NEW_IL_" + type;
            } else if (request.getAdType() == AdType.REWARDVIDEO) {
                logEventName = "_NEW_RDA_" + type;
            } else if (request.getAdType() == AdType.EXIT) {
                logEventName = "_NEW_ETA_" + type;
            }
        } catch (Throwable e) {
            EventReporter.getInstance().logError("LoadManager getLogKey: " + e.getMessage());
        }
        return logEventName;
    }

    /**
     * A missing or empty list is replaced by a fresh one, and the put at the end stores it.
     * contains uses equals, so registering the same callback twice for a key keeps one entry and
     * it is notified once per outcome.
     */
    private void addCallback(String key, AdCallback callback) {
        CopyOnWriteArrayList<AdCallback> list = callbacks.get(key);
        if (null == list || list.isEmpty()) {
            list = new CopyOnWriteArrayList<>();
        }
        if (!list.contains(callback)) {
            list.add(callback);
        }
        callbacks.put(key, list);
    }

    /**
     * Fires once after 60000 ms and acts only if the key is still in loadingAds, which the
     * adapter's onLoaded and onError clear. Because it checks only the key, a timer from an
     * earlier load acts on whatever load of that key is in flight when it fires.
     */
    private void startTimeoutTask(final String key) {
        TaskScheduler.schedule(new Runnable() {
            @Override
            public void run() {
                if (loadingAds.containsKey(key)) {
                    loadingAds.remove(key);
                    CopyOnWriteArrayList<AdCallback> list = callbacks.get(key);
                    if (null != list && !list.isEmpty()) {
                        // A key can be in loadedAds and loadingAds at once. In that case the
                        // waiting callbacks get onLoaded instead of the timeout error.
                        if (loadedAds.containsKey(key)) {
                            for (AdCallback callback : list) {
                                callback.onLoaded(adConfigs.get(key));
                            }
                        } else {
                            for (AdCallback callback : list) {
                                callback.onError(adConfigs.get(key), "adapter load time out");
                            }
                        }
                    }
                }
            }
        }, 60000L);
    }

    /**
     * Returns the stored adapter without checking isReady. Callers can use removeInvalid to drop
     * an adapter that is no longer ready.
     */
    public BaseAdAdapter getLoadedAd(String key) {
        return this.loadedAds.get(key);
    }

    /**
     * put request for load ad
     */
    public void putAdToLoad(Context context, AdRequest2 request, final AdConfig config, AdCallback callback) {
        // Any exception in the whole flow is only logged when AdsReporter is enabled. The caller's
        // callback then receives nothing from this call.
        try {
            final String key = config.getAdKey();
            // Registering before any check means a caller whose request meets a load already in
            // flight is still notified when that load finishes or times out.
            addCallback(key, callback);
            adConfigs.put(key, config);

            BaseAdAdapter adapter;

            // First check: an adapter already handed out as loaded is reused directly if it is
            // still ready.
            synchronized (this.loadedAds) {
                if (this.loadedAds.containsKey(key)) {
                    adapter = this.loadedAds.get(key);
                    if (adapter == null || !adapter.isReady()) {
                        //If adapter is not ready for show, then remove it from loadedAds and continue reload again.
                        this.loadedAds.remove(key);
                    } else {
                        // Cached adapters are marked used each time they are handed out again.
                        if (adapter instanceof CachedAdapter) {
                            ((CachedAdapter) adapter).markUsed();
                        }
                        callback.onLoaded(config);
                        if (AdsReporter.isEnabled()) {
                            DebugLog.logInfo(request.getAdType() == AdType.REWARDVIDEO, request.getPlacementId(), config.unitId, key + " is exist in loaded adapter list, it is valid.", adapter.getSourceName());
                        }
                        return;
                    }
                }
            }

            // Second check: another request already started a load for this key.
            synchronized (this.loadingAds) {
                if (this.loadingAds.containsKey(key)) {
                    adapter = this.loadingAds.get(key);
                    //If adapter is ready for showing, then callback
                    if (adapter != null && adapter.isReady()) {
                        // A fresh request id is generated each time an adapter moves into
                        // loadedAds, here and in the cached and onLoaded paths.
                        adapter.generateRequestId();
                        this.loadedAds.put(key, adapter);
                        this.loadingAds.remove(key);
                        if (adapter instanceof CachedAdapter) {
                            ((CachedAdapter) adapter).markUsed();
                        }
                        callback.onLoaded(config);
                        if (AdsReporter.isEnabled()) {
                            DebugLog.logInfo(request.getAdType() == AdType.REWARDVIDEO, request.getPlacementId(), config.unitId, key + " is exist in loaded adapter list, it is valid.", adapter.getSourceName());
                        }
                    } else {
                        //If adapter isn't ready, don't continue request
                        if (AdsReporter.isEnabled()) {
                            DebugLog.logProgress(request.getAdType() == AdType.REWARDVIDEO, request.getPlacementId(), config.unitId, key + " is exist in loading adapter list, don't load again. mLoadingAds size:" + this.loadingAds.size(), adapter.getSourceName());
                        }
                    }
                    // Returns in both cases. An adapter that is not ready yet will notify this
                    // caller through the pending load's callbacks or the timeout task.
                    return;
                }
            }

            // Third check: a cached instance that is already ready is moved to loadedAds without a
            // new load.
            synchronized (cachedAds) {
                // A cached adapter that exists but is not ready stays in adapter. It falls through
                // and is loaded again instead of a new one being created.
                adapter = cachedAds.containsKey(key) ? cachedAds.get(key) : null;
                if (adapter != null && adapter.isReady()) {
                    adapter.generateRequestId();
                    this.loadedAds.put(key, adapter);
                    this.loadingAds.remove(key);
                    callback.onLoaded(config);
                    if (AdsReporter.isEnabled()) {
                        DebugLog.logInfo(request.getAdType() == AdType.REWARDVIDEO, request.getPlacementId(), config.unitId, key + " is exist in cached adapter list, so got it soon.", adapter.getSourceName());
                    }
                    return;
                }
            }
            // A new adapter is created only when the key has no cached instance.
            if (adapter == null) {
                adapter = AdapterFactory.forType(request.getAdType()).create(UPAdsSdk.getContext(), config.adapterName);
                if (null == adapter) {
                    callback.onError(config, "adapter_factory_return_null");
                    if (AdsReporter.isEnabled()) {
                        DebugLog.logError(request.getAdType() == AdType.REWARDVIDEO, request.getPlacementId(), config.unitId, "adapter_factory_return_null, maybe context:" + UPAdsSdk.getContext(), "");
                    }
                    return;
                }
                // The instance stays in cachedAds for all later requests. The load callbacks below
                // look the adapter up here by reportedKey.
                this.cachedAds.put(config.getAdKey(), adapter);
            }
            // The config is set on every pass, so a reused adapter loads with the latest config
            // for the key.
            adapter.setConfig(config);

            // Marking the key as loading before load() makes concurrent requests for the key take
            // the loading branch instead of starting a second load.
            this.loadingAds.put(key, adapter);

            //Add to timer once, avoid adapter.load that can't callback
            startTimeoutTask(key);

            AdLog.d("LoadManager " + key + ": load开始");
            // Event reporting is wrapped so that an encoding or reporting failure never stops the
            // load below.
            try {
                HashMap<String, String> eventParams = new HashMap<>();
                eventParams.put(AdKeys.PARAM_UNIT_ID, URLEncoder.encode(config.unitId, CharsetConfig.ENCODING));
                eventParams.put(AdKeys.PARAM_PLACEMENT_ID, request.getPlacementId());
                // The dex parameter is added only when a non-empty cached config string exists.
                String dex = AdPrefs.getInstance().getCachedConfig(context.getApplicationContext());
                if (!TextUtils.isEmpty(dex)) {
                    eventParams.put(AdKeys.PARAM_DEX, dex);
                }

                EventReporter.getInstance().setEventName(getLogKey(request, AdKeys.EVENT_LOAD_START)).addHashParams(eventParams).report();
            } catch (Throwable ignored) {
            }

            if (AdsReporter.isEnabled()) {
                DebugLog.logProgress(request.getAdType() == AdType.REWARDVIDEO, request.getPlacementId(), config.unitId, "begin to load ad, the mLoadingAds size:" + this.loadingAds.size(), adapter.getSourceName());
            }

            // The adapter reports its key as reportedKey. The maps are read with reportedKey, while
            // loadErrors uses the captured key.
            adapter.load(new AdCallback<String>() {
                @Override
                public void onLoaded(final String reportedKey) {
                    AdLog.i("LoadManager LoadCallback: " + reportedKey + " onLoaded，加载成功");
                    // Removing the key first keeps the timeout task from also reporting a timeout
                    // for this load.
                    loadingAds.remove(reportedKey);
                    // If cachedAds has no adapter under reportedKey, nothing is stored, reported
                    // or notified for this success.
                    BaseAdAdapter adapter = cachedAds.get(reportedKey);
                    if (null != adapter) {
                        adapter.generateRequestId();
                        // Records when the load finished, using wall-clock milliseconds.
                        adapter.setLoadedTime(System.currentTimeMillis());
                        loadedAds.put(reportedKey, adapter);
                        // Clearing the mark lets the next failure for this key report a fail event
                        // again.
                        loadErrors.remove(key);
                        try {
                            HashMap<String, String> eventParams = new HashMap<>();
                            eventParams.put(AdKeys.PARAM_UNIT_ID, URLEncoder.encode(config.unitId, CharsetConfig.ENCODING));
                            eventParams.put(AdKeys.PARAM_PLACEMENT_ID, request.getPlacementId());
                            eventParams.put(AdKeys.PARAM_SOURCE_NAME, adapter.getSourceName());
                            // Cache time is reported only for reward-video adapters that are
                            // CachedAdapter instances.
                            if (request.getAdType() == AdType.REWARDVIDEO && adapter instanceof CachedAdapter) {
                                long cacheTime = ((CachedAdapter) adapter).getCacheTime();
                                eventParams.put(AdKeys.PARAM_CACHE_TIME, cacheTime + "");
                            }
                            EventReporter.getInstance()
                                    .setEventName(getLogKey(request, AdKeys.EVENT_LOAD_SUCCESS))
                                    .addHashParams(eventParams).report();
                        } catch (Throwable ignored) {
                        }
                        if (AdsReporter.isEnabled()) {
                            DebugLog.logInfo(request.getAdType() == AdType.REWARDVIDEO, request.getPlacementId(), config.unitId, "load success, callback.onLoaded() will runOnWorkThread after 150 ms.", adapter.getSourceName());
                        }
                        // Callbacks run after a 150 ms delay on the scheduler. An exception from
                        // one callback ends the loop, so the remaining callbacks for that key are
                        // skipped for this outcome.
                        TaskScheduler.schedule(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    CopyOnWriteArrayList<AdCallback> list = callbacks.get(reportedKey);
                                    if (null != list && !list.isEmpty()) {
                                        for (AdCallback callback : list) {
                                            callback.onLoaded(adConfigs.get(reportedKey));
                                        }
                                    }
                                } catch (Throwable e) {
                                    if (AdsReporter.isEnabled()) {
                                        DebugLog.logError(request.getAdType() == AdType.REWARDVIDEO, request.getPlacementId(), config.unitId, "after load success, callback.onLoaded() runOnWorkThread exception:" + e, null);
                                    }
                                    EventReporter.getInstance().logError("LoadManager loadAd onLoaded: " + e.getMessage());
                                }
                            }
                        }, 150L);
                    }
                }

                @Override
                public void onProgress(final String reportedKey, final double progress) {
                    // Progress is forwarded right away without a delay. Exceptions from callbacks
                    // are swallowed silently.
                    TaskScheduler.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                CopyOnWriteArrayList<AdCallback> list = callbacks.get(reportedKey);
                                if (null != list && !list.isEmpty()) {
                                    for (AdCallback callback : list) {
                                        callback.onProgress(adConfigs.get(reportedKey), progress);
                                    }
                                }
                            } catch (Throwable throwable) {
                            }
                        }
                    });
                }

                @Override
                public void onError(final String reportedKey, final String message) {
                    AdLog.e("LoadManager LoadCallback: " + key + " onError，加载失败\n失败信息: " + message);
                    // As in onLoaded, clearing the loading entry stops the timeout task from
                    // reporting a second error.
                    loadingAds.remove(reportedKey);
                    try {
                        // The fail event is sent only for the first failure in a row. For example,
                        // three failures with no success between them report one event.
                        if (!loadErrors.containsKey(key)) {
                            HashMap<String, String> errorLogParams = new HashMap<>();
                            errorLogParams.put(AdKeys.PARAM_UNIT_ID, URLEncoder.encode(config.unitId, CharsetConfig.ENCODING));
                            errorLogParams.put(AdKeys.PARAM_PLACEMENT_ID, request.getPlacementId());
                            EventReporter.getInstance()
                                    .setEventName(getLogKey(request, AdKeys.EVENT_LOAD_FAIL))
                                    .addHashParams(errorLogParams).report();
                        }
                        loadErrors.put(key, "");
                    } catch (Throwable throwable) {
                    }
                    if (AdsReporter.isEnabled()) {
                        DebugLog.logError(request.getAdType() == AdType.REWARDVIDEO, request.getPlacementId(), config.unitId, "load fail, message: " + message + ", callback.onError() will runOnWorkThread after 150 ms.", null);
                    }
                    // Error notifications run after 250 ms. Each callback receives the adapter's
                    // message together with the stored config for reportedKey.
                    TaskScheduler.schedule(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                CopyOnWriteArrayList<AdCallback> list = callbacks.get(reportedKey);
                                if (null != list && !list.isEmpty()) {
                                    for (AdCallback callback : list) {
                                        callback.onError(adConfigs.get(reportedKey), message);
                                    }
                                }
                            } catch (Throwable e) {
                                if (AdsReporter.isEnabled()) {
                                    DebugLog.logError(request.getAdType() == AdType.REWARDVIDEO, request.getPlacementId(), config.unitId, "after load fail, callback.onError() runOnWorkThread exception:" + e, null);
                                }
                                EventReporter.getInstance().logError("LoadManager loadAd onError: " + e.getMessage());
                            }
                        }
                    }, 250L);
                }
            });
        } catch (Throwable e) {
            if (AdsReporter.isEnabled()) {
                DebugLog.logError(request.getAdType() == AdType.REWARDVIDEO, request.getPlacementId(), config.unitId, "putAdToLoad() has an exception:" + e, null);
            }
        }
    }

    /**
     * Passes valid to the cached adapter's setDebugMode. When valid is false, dropping the loading
     * entry makes the next putAdToLoad for the key start a fresh load instead of waiting. A loaded
     * entry for the key is left in place.
     */
    public void setAdValid(String key, boolean valid) {
        BaseAdAdapter adapter = this.cachedAds.get(key);
        if (adapter != null) {
            adapter.setDebugMode(valid);
        }
        if (!valid) {
            this.loadingAds.remove(key);
        }
    }


    /**
     * A later request for a disabled key can still reach the cached instance through the third
     * check in putAdToLoad.
     */
    public void removeUnusedAdapters() {
        ArrayList<AdConfig> disabledList = AdConfigManager.getInstance().getDisabledConfigs();
        // The keys of disabled configs are removed from loadingAds and loadedAds, while cachedAds
        // keeps its instances.
        for (AdConfig adConfig : disabledList) {
            // The null and isEmpty checks only skip a remove that would do nothing.
            if (this.loadingAds != null && !this.loadingAds.isEmpty()) {
                this.loadingAds.remove(adConfig.getAdKey());
            }
            if (this.loadedAds != null && !this.loadedAds.isEmpty()) {
                this.loadedAds.remove(adConfig.getAdKey());
            }
        }
    }

    /**
     * Returns the live map itself, so changes made by a caller alter what this manager sees.
     */
    public Map<String, BaseAdAdapter> getLoadedAds() {
        return this.loadedAds;
    }

    /**
     * Uses the same rule as the first check in putAdToLoad: an entry is dropped only when it is
     * missing or no longer ready.
     */
    public void removeInvalid(String key) {
        BaseAdAdapter adapter = loadedAds.get(key);
        if (null == adapter || !adapter.isReady()) {
            this.loadedAds.remove(key);
        }
    }
}
