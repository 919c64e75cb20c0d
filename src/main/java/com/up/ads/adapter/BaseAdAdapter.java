/*
 * Base for full-screen ad adapters. It hands each ad request to a background task, which checks
 * the SDK flag and a per-type enable flag. The task then either replays a load already recorded
 * for the request id or asks AdConfigManager for spider data keyed by user id, request id and
 * product id. Spider results arrive through SpiderListener and go out to every registered
 * AdapterCallback, with the request id cut from the returned string. Loaded ids live in a static
 * map shared by all adapter instances, so a load recorded by one adapter short-circuits later
 * requests with the same id.
 */
package com.up.ads.adapter;

import android.content.Context;
import android.text.TextUtils;

import com.up.ads.AdAdapter;
import com.up.ads.UPAdsSdk;
import com.up.ads.core.config.AdConfigManager;
import com.up.ads.adapter.unit.AdConfig;
import com.up.ads.adapter.unit.AdNetwork;
import com.up.ads.adapter.unit.AdType;
import com.up.ads.dexload.DexLoadHelper;
import com.up.ads.listener.SpiderListener;
import com.up.ads.core.settings.AdSettings;
import com.up.ads.tool.utils.StringUtils;
import com.up.ads.uff3f.advertising.TaskScheduler;
import com.up.channel.UpAnalysis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public abstract class BaseAdAdapter implements AdAdapter {
    protected AdConfig config;

    /**
     * Null until generateRequestId runs. requestAd creates it lazily and then keeps reusing it, so
     * each later request from this adapter sends the same id.
     */
    private String requestId;
    /**
     * addListener drops duplicates by equals. The list is iterated on the TaskScheduler thread and
     * inside the spider callbacks.
     */
    protected ArrayList<AdapterCallback> listeners = new ArrayList<>();
    
    // Request ids that have already been reported as loaded
    private static ConcurrentHashMap<String, String> loadedRequestIds = new ConcurrentHashMap<>();

    protected int priority;
    protected AdAdapterListener adUnit;
    /**
     * Zero means never loaded; isLoaded and isAvailable both treat zero as not loaded.
     */
    protected long loadedTime;

    @Override
    public AdConfig getConfig() {
        return config;
    }

    @Override
    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setLoadedTime(long loadedTime) {
        this.loadedTime = loadedTime;
    }

    @Override
    public void addListener(AdapterCallback listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    @Override
    public void setConfig(AdConfig config) {
        this.config = config;
    }

    @Override
    public void setAdUnit(AdAdapterListener adUnit) {
        this.adUnit = adUnit;
    }

    @Override
    public void requestAd(final Object object) {
        TaskScheduler.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    AdConfigManager configManager = AdConfigManager.getInstance();
                    Context context = UPAdsSdk.getContext();

                    // Only interstitial and reward-video types can pass, each gated by its own
                    // config flag. Any other ad type makes adEnable false, and the task returns
                    // without calling a listener.
                    boolean adEnable = (getAdType().equals(AdType.INTERSTITIAL) && configManager.interstitialEnabled)
                            || (getAdType().equals(AdType.REWARDVIDEO) && configManager.rewardVideoEnabled);

                    if (context == null || configManager == null || !adEnable || !AdSettings.isEnabled()) {
                        return;
                    }

                    if (TextUtils.isEmpty(getRequestId())) {
                        generateRequestId();
                    }

                    // Check if already loaded in cache
                    if (loadedRequestIds.containsKey(getRequestId())) {
                        // An id already in the shared map is reported as loaded again at once,
                        // with no new spider request.
                        for (AdapterCallback listener : listeners) {
                            if (listener != null) {
                                listener.onLoaded(getRequestId(), BaseAdAdapter.this);
                            }
                        }
                    } else {
                        // Wait for User ID
                        if (TextUtils.isEmpty(UpAnalysis.getUserId(context))) {
                            // Sleeps once for half a second, then continues whether or not a user
                            // id has appeared since.
                            Thread.sleep(500);
                        }

                        // With no network id for this adapter's type, nothing is requested and no
                        // listener is called.
                        String spiderName = configManager.getNetworkId(getType());
                        if (!TextUtils.isEmpty(spiderName)) {
                            HashMap<String, Object> requestParams = new HashMap<>(4);
                            // Banner and rectangle share one value. Any other type leaves the at
                            // entry unset.
                            switch (getAdType()) {
                                case BANNER:
                                case RECTANGLE:
                                    requestParams.put("at", 1);
                                    break;
                                case INTERSTITIAL:
                                    requestParams.put("at", 2);
                                    break;
                                case REWARDVIDEO:
                                    requestParams.put("at", 4);
                                    break;
                            }
                            requestParams.put("aoo", object);
                            // Example: user u1, request id abc and product p9 give u1_abc_p9.
                            String requestKey = UpAnalysis.getUserId(context) + "_" + getRequestId() + "_" + UpAnalysis.getProductId(context);
                            requestParams.put("fn", requestKey);
                            requestParams.put("nm", spiderName);

                            // Vungle Placement ID logic
                            if (getType().equals(AdNetwork.VUNGLE.getName())) {
                                requestParams.put("vp", BaseAdAdapter.this.config.placement);
                            }

                            // Send request to Spider
                            configManager.requestSpiderData(requestParams, new SpiderListener() {
                                @Override
                                public void onSuccess(String value) {
                                    if (!TextUtils.isEmpty(value)) {
                                        for (AdapterCallback listener : listeners) {
                                            if (listener != null) {
                                                // Keeps the text between the first and last
                                                // underscore, so u1_abc_p9 yields abc. The id is
                                                // stored and reported once for each non-null
                                                // listener.
                                                String loadedRequestId = value.substring(value.indexOf("_") + 1, value.lastIndexOf("_"));
                                                loadedRequestIds.put(loadedRequestId, "");
                                                listener.onLoaded(loadedRequestId, BaseAdAdapter.this);
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void onFailed(String msg) {
                                    // An empty message notifies nobody. Otherwise each listener
                                    // gets an id cut the same way as in onSuccess.
                                    if (!TextUtils.isEmpty(msg)) {
                                        for (AdapterCallback listener : listeners) {
                                            if (listener != null) {
                                                // Extract the request id from the message
                                                listener.onFailed(msg.substring(msg.indexOf("_") + 1, msg.lastIndexOf("_")), BaseAdAdapter.this);
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    }
                } catch (Throwable t) {
                    // Ignore
                }
            }
        });
    }

    public void setDebugMode(boolean debugMode) {
        valid = debugMode;
    }

    // Set through LoadManager.setAdValid; the wrappers show only valid adapters.
    private boolean valid = true;

    public boolean isValid() {
        return valid;
    }

    /**
     * Needs a recorded load time and a ready subclass, but ignores the ad's age; isAvailable adds
     * the cache-duration limit.
     */
    public boolean isLoaded() {
        return loadedTime != 0 && isReady();
    }

    /**
     * Where the adapter's code came from: the plug-in that supplied its class, or the app.
     */
    public String getSourceName() {
        return DexLoadHelper.getSourceName(getClass());
    }

    public int getPriority() {
        return priority;
    }

    public Object getExtra() {
        return null;
    }

    public boolean isAvailable() {
        // Example: an ad loaded at 10000 ms with cacheDuration 5000 counts as available through
        // 14999 ms, and only while isReady is true.
        return loadedTime != 0 && System.currentTimeMillis() - loadedTime < config.cacheDuration && isReady();
    }

    public void generateRequestId() {
        // MD5 of a random UUID string, so each call gives a new id and changes the key that
        // requestAd sends.
        requestId = StringUtils.getMd5Value(UUID.randomUUID().toString());
    }

    public String getRequestId() {
        return requestId;
    }

    @Override
    public void release() {
    }

    public boolean isCachingEnabled() {
        return false;
    }
}
