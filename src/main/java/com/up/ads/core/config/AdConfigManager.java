/*
 * Holds the SDK's ad config and rebuilds it from a JSON object. loadConfig applies the copy stored
 * last time as source 0. refreshConfig posts the device params to the backend on a worker thread,
 * stores the reply's data and applies it as source 1. apply copies flags into the public fields by
 * reflection, then swaps in new network ids, registry offers, placements and aff names, so readers
 * of the volatile fields see a whole old or whole new object. Aff names go to the callback when
 * one is set; otherwise they wait, with the AB-test fetch, for runPendingInit.
 */
package com.up.ads.core.config;

import android.content.Context;
import android.text.TextUtils;

import com.beldedor.playablead.business.AppContext;
import com.beldedor.playablead.business.recommend.RecommendManager;
import com.sm.up.decode.UpDecode;
import com.up.ads.UPAdsSdk;
import com.up.ads.abtest.AbTestManager;
import com.up.ads.abtest.CountryCodeHelper;
import com.up.ads.adapter.unit.AdConfig;
import com.up.ads.adapter.unit.AdInfo;
import com.up.ads.adapter.unit.AdNetwork;
import com.up.ads.adapter.unit.AdNetworkConfig;
import com.up.ads.adapter.unit.AdType;
import com.up.ads.adapter.unit.AdapterFactory;
import com.up.ads.core.request.AdRequestFactory;
import com.up.ads.dexload.DexLoadHelper;
import com.up.ads.file.ResourceDownloader;
import com.up.ads.listener.SpiderListener;
import com.up.ads.strings.AdKeys;
import com.up.ads.tool.AdLog;
import com.up.ads.tool.http.HttpClient;
import com.up.ads.tool.http.UrlQuery;
import com.up.ads.uff3f.advertising.ConfigStore;
import com.up.ads.uff3f.advertising.EventReporter;
import com.up.ads.uff3f.advertising.TaskScheduler;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the ad config (from the last copy kept, then from the backend) and keeps what it holds:
 * the placement configs keyed "<AdType>_<placement>", the feature flags, the network units and
 * ids, the aff names (networks whose plug-ins to load), and the registry part.
 */
public class AdConfigManager {
    /**
     * Settings-store key for the last config data accepted from the backend.
     */
    private static final String KEY_CACHED_CONFIG = "up_ads_config";
    /**
     * 30 × 60 × 1000 = 1,800,000 ms, i.e. 30 minutes.
     */
    private static final long DEFAULT_REFRESH_MS = 30 * 60 * 1000L;
    private static AdConfigManager instance;

    /**
     * These are static, so fill skips them and the config's flags never set them.
     */
    public static boolean useDefaultPlacement;
    public static boolean testMode;

    /**
     * Any public instance field below is overwritten by fill when the "flags" object has a key of
     * the same name. A missing key keeps the current value.
     */
    public boolean preloadEnabled;
    public boolean preloadOnBoot;
    public boolean reportClickEnabled;
    public boolean affReportEnabled;
    public boolean cacheEnabled;
    public boolean interstitialEnabled = true;
    public boolean rewardVideoEnabled = true;
    public boolean remoteEnabled;
    public boolean pendingAffInit;
    /**
     * Set whenever an applied config names an AB-test placement; runPendingInit clears it when it
     * starts the fetch.
     */
    public boolean pendingAbtInit;
    public boolean gson27Disabled;
    public boolean exoPlayerDisabled;
    public boolean affNameEnabled = true;
    public long refreshInterval = DEFAULT_REFRESH_MS;

    /**
     * Keyed by PlacementConfig.getKey(). LinkedHashMap keeps the config's order for loadAds and
     * getAllConfigs, and apply replaces the map whole rather than editing it.
     */
    private volatile Map<String, PlacementConfig> placements = new LinkedHashMap<>();
    private volatile Map<String, String> networkIds = new HashMap<>();
    private volatile List<String> affNames = new ArrayList<>();
    private String abtPlacement;
    private AffNameCallback affNameCallback;
    /**
     * Stays 0 until the first refreshConfig, so the first onFocusGained always fetches.
     */
    private long refreshTime;

    public interface AffNameCallback {
        /** source 0: the config kept from the last launch; 1: a fresh one from the backend. */
        void onAffNameReady(List<String> affNames, int source);
    }

    public static synchronized AdConfigManager getInstance() {
        if (instance == null) {
            instance = new AdConfigManager();
        }
        return instance;
    }

    public boolean isAffNameEnabled() {
        return affNameEnabled;
    }

    public void setAffNameCallback(AffNameCallback callback) {
        affNameCallback = callback;
    }

    public void applyAffNames(List<String> names) {
        // The list is copied so later edits by the caller don't reach affNames.
        affNames = new ArrayList<>(names);
        pendingAffInit = false;
    }

    /**
     * Applies the config kept from the last launch, if any.
     */
    public void loadConfig() {
        Context context = UPAdsSdk.getContext();
        // Without a context there is no store to read, so nothing is applied.
        String cached = context == null ? null : ConfigStore.getValue(context, KEY_CACHED_CONFIG);
        if (!TextUtils.isEmpty(cached)) {
            try {
                // A stored copy that fails to parse or apply is only logged. Steps apply finished
                // before the exception stay in effect.
                apply(new JSONObject(cached), 0);
            } catch (Throwable e) {
                AdLog.e("AdConfigManager cached config: " + e);
            }
        }
    }

    /**
     * Fetches the config from the backend on a worker thread, applies and keeps it.
     */
    public void refreshConfig() {
        // Stamped before the request, so a failed fetch still counts: onFocusGained waits a full
        // interval before trying again.
        refreshTime = System.currentTimeMillis();
        TaskScheduler.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The body is the common and device params as a query string. UpDecode with a
                    // null key skips the XOR step, so this is plain URL-safe Base64 of its UTF-8
                    // bytes.
                    UrlQuery query = new UrlQuery().addParams(EventReporter.commonParams)
                            .addParams(EventReporter.deviceParams);
                    String response = HttpClient.post(CountryCodeHelper.getAdConfigApi(),
                            UpDecode.encodeTextForString(query.toString(), null), null);
                    // An empty reply leaves both the stored copy and the current config untouched.
                    if (TextUtils.isEmpty(response)) {
                        AdLog.e("AdConfigManager refreshConfig: empty reply");
                        return;
                    }
                    JSONObject reply = new JSONObject(response);
                    JSONObject data = reply.optJSONObject(AdKeys.KEY_DATA);
                    // Only ret code 200 with a data object is accepted; anything else is logged
                    // and dropped.
                    if (reply.optInt(AdKeys.KEY_RET_CODE) != 200 || data == null) {
                        AdLog.e("AdConfigManager refreshConfig: " + response);
                        return;
                    }
                    // Stored before apply, so if apply then throws, loadConfig still reads this
                    // copy on the next launch.
                    ConfigStore.putValue(UPAdsSdk.getContext(), KEY_CACHED_CONFIG, data.toString());
                    apply(data, 1);
                } catch (Throwable e) {
                    AdLog.e("AdConfigManager refreshConfig: " + e);
                }
            }
        });
    }

    /** Fetches the config again once it is older than the refresh interval. */
    public void onFocusGained() {
        // Example: with the default interval, focus 29 minutes after the last fetch does nothing;
        // at 30 minutes or more it fetches again.
        if (System.currentTimeMillis() - refreshTime >= refreshInterval) {
            refreshConfig();
        }
    }

    /**
     * Flags are applied first, so affNameEnabled from this same config decides below where the aff
     * names go. Any exception leaves the earlier steps applied and skips the rest.
     */
    private void apply(JSONObject data, int source) throws Exception {
        JSONObject flags = data.optJSONObject("flags");
        if (flags != null) {
            fill(this, flags);
        }
        Map<String, String> ids = new HashMap<>();
        JSONObject idJson = data.optJSONObject("networkIds");
        if (idJson != null) {
            for (java.util.Iterator<String> it = idJson.keys(); it.hasNext(); ) {
                String key = it.next();
                ids.put(key, idJson.getString(key));
            }
        }
        // A config without networkIds clears the earlier ids.
        networkIds = ids;
        applyRegistry(data);

        Map<String, PlacementConfig> map = new LinkedHashMap<>();
        JSONArray array = data.optJSONArray("placements");
        // A missing placements array gives an empty map, which getPlacements then reports as null.
        for (int i = 0; array != null && i < array.length(); i++) {
            PlacementConfig config = parsePlacement(array.getJSONObject(i));
            // If two placements share a key, the later one wins but keeps the earlier one's
            // position in the map.
            map.put(config.getKey(), config);
        }
        placements = map;
        abtPlacement = data.optString("abtPlacement", null);
        // The AB-test fetch is not started here; runPendingInit starts it.
        pendingAbtInit = !TextUtils.isEmpty(abtPlacement);

        ArrayList<String> names = new ArrayList<>();
        JSONArray nameArray = data.optJSONArray("affNames");
        for (int i = 0; nameArray != null && i < nameArray.length(); i++) {
            names.add(nameArray.getString(i));
        }
        AdLog.i("AdConfigManager config applied (source " + source + "): " + map.keySet());
        // With the switch on and a callback set, this method leaves affNames and pendingAffInit
        // unchanged. Otherwise the names are kept and flagged for runPendingInit when there are
        // any.
        if (affNameEnabled && affNameCallback != null) {
            affNameCallback.onAffNameReady(names, source);
        } else {
            affNames = names;
            pendingAffInit = !names.isEmpty();
        }
        // The downloader refreshes only when the registry, just filled by applyRegistry, has a
        // main URL.
        if (!TextUtils.isEmpty(AdConfigRegistry.getInstance().mainUrl)) {
            ResourceDownloader.getInstance().refresh();
        }
    }

    private void applyRegistry(JSONObject data) throws Exception {
        AdConfigRegistry registry = AdConfigRegistry.getInstance();
        JSONObject json = data.optJSONObject("registry");
        if (json != null) {
            fill(registry, json);
            JSONObject delays = json.optJSONObject("prepareDelay");
            // Cleared only when the config has a registry object. Then a type missing from
            // prepareDelay loses its old delay, while a config without a registry keeps the old
            // delays.
            registry.prepareDelays.clear();
            for (AdType type : AdType.values()) {
                // Keys are AdType names; for example "INTERSTITIAL": 3000 sets that type's delay
                // to 3000.
                if (delays != null && delays.has(type.name())) {
                    registry.prepareDelays.put(type, delays.getLong(type.name()));
                }
            }
        }
        // Offers are rebuilt outside the registry check, so a config without offers empties the
        // list.
        ArrayList<AdInfo> ads = new ArrayList<>();
        JSONArray offers = data.optJSONArray("offers");
        for (int i = 0; offers != null && i < offers.length(); i++) {
            AdInfo info = new AdInfo();
            fill(info, offers.getJSONObject(i));
            ads.add(info);
        }
        registry.ads = ads;
    }

    private static PlacementConfig parsePlacement(JSONObject json) throws Exception {
        PlacementConfig config = new PlacementConfig();
        fill(config, json);
        // A missing or unknown type throws and aborts apply for the whole config.
        config.type = AdType.valueOf(json.getString("type"));
        JSONObject show = json.optJSONObject("showConfig");
        if (show != null) {
            config.showConfig = new AdShowConfig();
            fill(config.showConfig, show);
        }
        JSONArray units = json.optJSONArray("units");
        for (int i = 0; units != null && i < units.length(); i++) {
            JSONObject unitJson = units.getJSONObject(i);
            AdNetworkConfig unit = new AdNetworkConfig(config.type);
            fill(unit, unitJson);
            // Set again after fill: a missing key then gives true and the unit's array position
            // instead of the field defaults.
            unit.enabled = unitJson.optBoolean("enabled", true);
            unit.sortIndex = unitJson.optInt("sortIndex", i);
            if (unit.name == null) {
                unit.name = unit.network;
            }
            // Exit units without an adapter class get the single-offer adapter for
            // exit_inner_single and the list adapter for any other network.
            if (config.type == AdType.EXIT && unit.adapterName == null) {
                unit.adapterName = AdNetwork.EXIT_INNER_SINGLE.getName().equals(unit.network)
                        ? AdapterFactory.EXIT_SINGLE_ADAPTER : AdapterFactory.EXIT_LIST_ADAPTER;
            }
            // A missing unit id falls back to the ad key, and affInfoString then mirrors whichever
            // id the unit ends up with.
            if (unit.adUnitId == null) {
                unit.adUnitId = unit.getAdKey();
            }
            unit.affInfoString = unit.adUnitId;
            config.adNetworks.add(unit);
        }
        return config;
    }

    /**
     * Sets the target's public instance fields (String, int, long, boolean) from the JSON keys of
     * the same names.
     */
    static void fill(Object target, JSONObject json) throws Exception {
        // getFields returns public fields only, including inherited ones, so an AdNetworkConfig
        // also gets AdConfig's public fields.
        for (Field field : target.getClass().getFields()) {
            String name = field.getName();
            // Fields whose names are not keys in the JSON keep their values.
            if (Modifier.isStatic(field.getModifiers()) || !json.has(name)) {
                continue;
            }
            Class<?> type = field.getType();
            // Fields of other types, such as enums, lists or objects, are left for the caller to
            // set.
            if (type == String.class) {
                // A value that can't be read as the field's type throws, leaving the fields before
                // it already set.
                field.set(target, json.getString(name));
            } else if (type == int.class) {
                field.setInt(target, json.getInt(name));
            } else if (type == long.class) {
                field.setLong(target, json.getLong(name));
            } else if (type == boolean.class) {
                field.setBoolean(target, json.getBoolean(name));
            }
        }
    }

    /** Starts the plug-in adapters' loads once their code is in, when the config asks for it. */
    public void onDexLoaded() {
        if (preloadOnBoot) {
            loadAds();
        }
    }

    /**
     * Applies aff names and the AB-test placement that arrived while nobody was listening.
     */
    public void runPendingInit() {
        Context context = UPAdsSdk.getContext();
        if (pendingAffInit) {
            // The plug-in code for the names is loaded before the names are marked applied.
            List<String> names = new ArrayList<>(affNames);
            DexLoadHelper.loadDexes(context, names);
            applyAffNames(names);
        }
        if (pendingAbtInit && context != null) {
            // Cleared before configure, so a second call doesn't start another fetch.
            pendingAbtInit = false;
            // The placement doubles as the AbTestManager key; the other settings are fixed
            // defaults.
            AbTestManager.getInstance(abtPlacement).configure(context, abtPlacement, false, 0, "", "", -1, null);
        }
    }

    /** Loads the units of every full-screen placement (banners load when they are shown). */
    public void loadAds() {
        for (PlacementConfig config : placements.values()) {
            // Banner and rectangle placements are skipped here.
            if (config.type != AdType.BANNER && config.type != AdType.RECTANGLE) {
                AdRequestFactory.create(config).loadAd(UPAdsSdk.getContext());
            }
        }
    }

    /** Starts the playable-ad manager ("beldedor") with each placement's playable unit. */
    public void loadBeldedorAds() {
        for (PlacementConfig config : placements.values()) {
            // Only the first playable unit of each placement is used; the break skips the rest.
            for (AdConfig unit : config.getAdNetworks()) {
                if (AdNetwork.PLAYABLEADS.getName().equals(unit.network)
                        || AdNetwork.PLAYABLEADS_INNER.getName().equals(unit.network)) {
                    // Runs once per placement that has a playable unit, so the manager may be
                    // initialised several times with different app keys.
                    AppContext.setContext(UPAdsSdk.getContext());
                    RecommendManager.getInstance().init(unit.appKey);
                    RecommendManager.getInstance().showRecommend(unit.sourceId, unit.level, true);
                    break;
                }
            }
        }
    }

    public PlacementConfig getPlacementConfig(String key) {
        return placements.get(key);
    }

    /** null until a config is applied. */
    public Map<String, PlacementConfig> getPlacements() {
        Map<String, PlacementConfig> map = placements;
        // A config with no placements also gives null.
        return map.isEmpty() ? null : map;
    }

    /** Every unit of every placement, in a new list. */
    public ArrayList<AdConfig> getAllConfigs() {
        // Units come in placement order, then in each placement's unit order.
        ArrayList<AdConfig> list = new ArrayList<>();
        for (PlacementConfig config : placements.values()) {
            list.addAll(config.getAdNetworks());
        }
        return list;
    }

    public ArrayList<AdConfig> getDisabledConfigs() {
        ArrayList<AdConfig> list = new ArrayList<>();
        for (AdConfig unit : getAllConfigs()) {
            // parsePlacement sets enabled to false only when a unit's JSON says so explicitly.
            if (!unit.enabled) {
                list.add(unit);
            }
        }
        return list;
    }

    /** The server-side ("spider") id of a network, null when it has none. */
    public String getNetworkId(String networkName) {
        // null also before any config with networkIds has been applied.
        return networkIds.get(networkName);
    }

    /**
     * Posts a server-side ad request; the listener gets the returned key, or the request's key
     * "fn" when the backend has no ad.
     */
    public void requestSpiderData(HashMap<String, Object> params, SpiderListener listener) {
        // String.valueOf turns a missing "fn" into the text "null", which onFailed then receives.
        String key = String.valueOf(params.get("fn"));
        try {
            // Posted as plain JSON on the calling thread, unlike the encoded body of
            // refreshConfig.
            String response = HttpClient.post(CountryCodeHelper.getSpiderApi(), new JSONObject(params).toString(), null);
            JSONObject reply = TextUtils.isEmpty(response) ? null : new JSONObject(response);
            if (reply != null && reply.optInt(AdKeys.KEY_RET_CODE) == 200) {
                // A 200 reply without data still succeeds, with the request's own key.
                listener.onSuccess(reply.optString(AdKeys.KEY_DATA, key));
            } else {
                listener.onFailed(key);
            }
        } catch (Throwable e) {
            // Network and parse errors are reported the same way as a non-200 reply.
            listener.onFailed(key);
        }
    }
}
