/*
 * Starts the ad SDK once, after working out whether the device counts as foreign or domestic, and
 * exposes A/B-test config and privacy-consent status. The zone comes from a boolean saved in
 * ConfigStore, from an explicit UPAdsGlobalZone, or from an IP-location request; when the device
 * is offline, that request waits for a connectivity broadcast. Every route ends in initSdk, whose
 * body runs only while sInitTimestamp is still zero. Privacy status is an enum ordinal stored in
 * ConfigStore; updateAccessPrivacyInfoStatus writes it, either directly or after a prompt activity
 * returns the user's choice.
 */
package com.up.ads;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.util.Log;

import com.up.ads.core.config.AdConfigManager;
import com.up.ads.abtest.AbTestManager;
import com.up.ads.abtest.HttpRequest;
import com.up.ads.abtest.SdkInitializer;
import com.up.ads.abtest.callback.Callback;
import com.up.ads.dexload.AdapterSupport;
import com.up.ads.dexload.DexLoadHelper;
import com.up.ads.remote.ConfigLoader;
import com.up.ads.report.AdsReporter;
import com.up.ads.report.DebugLog;
import com.up.ads.sampling.EventStore;
import com.up.ads.tool.AccessPrivacyInfoManager;
import com.up.ads.tool.AdLog;
import com.up.ads.base.advertising.BackgroundTasks;
import com.up.ads.uff3f.advertising.ConfigStore;
import com.up.ads.uff3f.advertising.EventReporter;
import com.up.ads.uff3f.decode.CharsetConfig;
import com.up.ads.unity.BaseProxy;
import com.up.ads.wrapper.activity.UPAccessPrivacyInfoNotifyActivity;
import com.up.channel.UpAnalysis;
import com.up.channel.Util;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONObject;

public class UPAdsSdk {

    /**
     * Passed to AdLog.setTag by both init overloads and used as the tag for Log warnings.
     */
    public static String TAG = "AdsSdk_3007.1";
    /**
     * Application context set by either init overload. It is null until then, and the public
     * A/B-test methods treat null as "not inited".
     */
    private static Context sContext;
    /**
     * A weak reference lets a held activity still be garbage collected; getContext falls back to
     * sContext when the reference is null or cleared.
     */
    private static WeakReference<Activity> mActivity = null;
    /**
     * Preference key for the resolved zone, where true means foreign. Once it is written, init
     * skips the IP lookup on later launches.
     */
    private static final String KEY_ADS_GLOBAL_ZONE_FOREIGN = "KEY_ADS_GLOBAL_ZONE_FOREIGN".toLowerCase();
    /**
     * When this stored boolean is true, both initAbtConfigJson paths and getAbtConfig return
     * without touching AbTestManager.
     */
    public static final String KEY_ADS_ABTEST_DISENALBE = "KEY_ADS_ABTEST_DISENALBE".toLowerCase();
    private static boolean sIsDebuggable = false;
    public static boolean sIsIpForeign = true;
    public static boolean sInitWithActivity = false;
    /**
     * Stays zero until initSdk runs its body; a positive value marks the SDK as initialized and
     * blocks a second initialization.
     */
    protected static long sInitTimestamp = 0;
    private static String sManifestPackageName;
    /**
     * Kept so that unregistReceiver can detach it once the IP lookup has finished.
     */
    private static BroadcastReceiver mReceiver = null;

    /**
     * 判断AdSdk是否使用 debug 模式
     *
     * @return true 为debug模式，false为正式版
     */
    public static boolean isDebuggable() {
        return sIsDebuggable;
    }

    public static long getInitTimestamp() {
        return sInitTimestamp;
    }

    public static String getManifestPackageName() {
        return sManifestPackageName;
    }

    public static String getOpenId(Context context) {
        return UpAnalysis.getOpenId(context);
    }

    /**
     * 设置AdSdk是否使用 debug 模式
     */
    public static void setDebuggable(boolean isDebuggable) {
        sIsDebuggable = isDebuggable;
        // Call this before init, because initSdk reads sIsDebuggable only once, when it enables
        // AdsReporter.
        UpBaseSdk.setDebuggable(isDebuggable);
    }

    public static void setManifestPackageName(String manifestPackageName) {
        sManifestPackageName = manifestPackageName;
    }

    /**
     * 初始化AdSdk
     *
     * @param context AndroidContext，可以是application or activity
     */
    public static void init(final Context context) {
        AdLog.setTag(TAG);
        sContext = context.getApplicationContext();
        // A stored zone wins, so init proceeds at once without a network request.
        if (ConfigStore.contains(context, KEY_ADS_GLOBAL_ZONE_FOREIGN)) {
            initSdk(context, ConfigStore.getBoolean(context, KEY_ADS_GLOBAL_ZONE_FOREIGN));
        } else {
            if (Util.isNetworkAvailable(context)) {
                checkIpLocation(context);
            } else {
                // 等待网络连接后再检查ip所在区域
                IntentFilter filter = new IntentFilter();
                filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                // Fires on every connectivity change and calls checkIpLocation each time the
                // network is up.
                mReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())
                                && Util.isNetworkAvailable(UPAdsSdk.getContext())) {
                            checkIpLocation(context);
                        }
                    }
                };
                // Registered on the application context, the same context unregistReceiver uses to
                // remove it.
                UPAdsSdk.getContext().getApplicationContext().registerReceiver(mReceiver, filter);
            }
        }
    }

    private static void checkIpLocation(final Context context) {
        // Checked again because the receiver can fire after an earlier lookup has already stored a
        // result; the saved value is then reused instead of asking again.
        if (ConfigStore.contains(context, KEY_ADS_GLOBAL_ZONE_FOREIGN)) {
            initSdk(context, ConfigStore.getBoolean(context, KEY_ADS_GLOBAL_ZONE_FOREIGN));
        } else {
            HttpRequest.requestIpLocation(new Callback<Boolean>() {
                @Override
                public void onFailed(Exception e) {
                    // A failed lookup defaults to foreign and saves that, so later launches do not
                    // retry the lookup.
                    ConfigStore.putBoolean(context, KEY_ADS_GLOBAL_ZONE_FOREIGN, true);
                    // Stops listening before init; initSdk ignores repeat calls once
                    // sInitTimestamp is set.
                    unregistReceiver();
                    initSdk(context, true);
                }

                @Override
                public void onSuccess(Boolean isForeign) {
                    ConfigStore.putBoolean(context, KEY_ADS_GLOBAL_ZONE_FOREIGN, isForeign);
                    unregistReceiver();
                    initSdk(context, isForeign);
                }
            });
        }
    }

    private static void unregistReceiver() {
        if (mReceiver != null) {
            try {
                // Any exception, such as the IllegalArgumentException Android throws for a
                // receiver that is not registered, is swallowed; finally clears the field so a
                // later call does nothing.
                UPAdsSdk.getContext().getApplicationContext().unregisterReceiver(mReceiver);
            } catch (Throwable e) {
            } finally {
                mReceiver = null;
            }

        }
    }

    /**
     * Passing an Activity records it and sets sInitWithActivity. Auto delegates to init(Context),
     * while Foreign and Domestic save the choice, overwriting any earlier lookup result, and
     * initialize immediately.
     */
    public static void init(Context context, UPAdsGlobalZone globalZone) {
        AdLog.setTag(TAG);
        if (context instanceof Activity) {
            mActivity = new WeakReference((Activity) context);
            sInitWithActivity = true;
        } else {
            Log.w(TAG, "Please init with activity ", null);
        }

        sContext = context.getApplicationContext();
        // Only one of the three ifs can match a given zone; a null zone matches none and leaves
        // the SDK uninitialized.
        if (globalZone == UPAdsGlobalZone.UPAdsGlobalZoneAuto) {
            init(context);
        }
        if (globalZone == UPAdsGlobalZone.UPAdsGlobalZoneForeign) {
            ConfigStore.putBoolean(context, KEY_ADS_GLOBAL_ZONE_FOREIGN, true);
            initSdk(context, true);
        }
        if (globalZone == UPAdsGlobalZone.UPAdsGlobalZoneDomestic) {
            ConfigStore.putBoolean(context, KEY_ADS_GLOBAL_ZONE_FOREIGN, false);
            initSdk(context, false);
        }

    }

    /**
     * application 声明周期通知
     */
    public static void onApplicationPause() {
        // Focus changes are forwarded only after initialization; before that they are dropped.
        if (isInited()) {
            BaseProxy.onApplicationFocus(false);
        }
    }

    public static void onApplicationResume() {
        if (isInited()) {
            BaseProxy.onApplicationFocus(true);
        }
    }

    /**
     * 更新当前页面activity
     */
    protected static void setActivity(Activity activity) {
        // A null activity is ignored, so the previous activity stays current.
        if (activity != null) {
            if (mActivity != null) {
                mActivity.clear();
            }
            mActivity = new WeakReference(activity);
        }
    }

    /**
     * Prefers the live activity and otherwise uses the application context; it returns null if
     * neither init overload has run.
     */
    public static Context getContext() {
        Context context;
        if (mActivity == null) {
            context = sContext;
        } else if (mActivity.get() == null) {
            context = sContext;
        } else {
            context = mActivity.get();
        }
        return context;
    }

    public static boolean isInited() {
        return sInitTimestamp > 0;
    }

    private static void initSdk(Context context, boolean isIpForeign) {
        // Written on every call, including repeat calls that skip the body below.
        sIsIpForeign = isIpForeign;
        // This guard makes the rest run once per process, since nothing in this class resets
        // sInitTimestamp.
        if (sInitTimestamp <= 0) {
            UpBaseSdk.init(context, isIpForeign);
            EventReporter.fillDeviceParams();
            AdsReporter.setEnabled(sIsDebuggable);
            EventReporter.putCommonParam(CharsetConfig.SDK_VERSION_KEY, CharsetConfig.SDK_VERSION);
            EventReporter.putCommonParam("__sub_ver", "3007.1");
            EventReporter.putParam("__env", "1");
            // Set before the config load below, so isInited() already reports true to the
            // callbacks and tasks started from here.
            sInitTimestamp = System.currentTimeMillis();

            // Picks one of two startup paths. With aff names enabled, dex loading and A/B init
            // wait for the callback; otherwise a background task runs them.
            boolean isAffNameEnabled = AdConfigManager.getInstance().isAffNameEnabled();
            if (isAffNameEnabled) {
                final AdConfigManager.AffNameCallback affCallback = new AdConfigManager.AffNameCallback() {
                    @Override
                    public void onAffNameReady(List<String> affNames, int source) {
                        DexLoadHelper.cacheApkClassLoader(sContext);

                        // If any aff name contains "vungle", "support_gson27" is put at the front
                        // of the list; for example, ["vungle_x", "admob"] becomes
                        // ["support_gson27", "vungle_x", "admob"].
                        if (null != affNames && !AdapterSupport.isGson27Disabled()) {
                            boolean vungleDetected = false;
                            for (String affName : affNames) {
                                if (affName.contains("vungle")) {
                                    vungleDetected = true;
                                    break;
                                }
                            }

                            // The contains check keeps the inserted entry unique, and the insert
                            // happens only after the loop has ended.
                            if (vungleDetected && !affNames.contains("support_gson27")) {
                                affNames.add(0, "support_gson27");
                            }
                        }

                        // Applies the same rule to "facebook" names and "facebook_exo_player". The
                        // break right after the insert matters, because continuing the for-each
                        // over a list that has just changed would throw
                        // ConcurrentModificationException.
                        if (null != affNames && !AdapterSupport.isExoPlayerDisabled()) {
                            for (String affName : affNames) {
                                if (affName.contains("facebook") && !affNames.contains("facebook_exo_player")) {
                                    affNames.add(0, "facebook_exo_player");
                                    break;
                                }
                            }
                        }

                        // The list is changed in place, so it may now be longer than the one the
                        // callback received.
                        DexLoadHelper.loadDexes(sContext, affNames);
                        AdConfigManager.getInstance().applyAffNames(affNames);

                        // Only source 1 goes on to start A/B testing and remote config; any other
                        // source just loads dexes and applies the names.
                        if (source == 1) {
                            // Uses an empty placement id, going through the private overload,
                            // which skips the public overload's sContext and empty-id checks.
                            initAbtConfigJson(sContext, "", false, 0, "", "", -1, null);
                            if (AdConfigManager.getInstance().remoteEnabled) {
                                ConfigLoader.init();
                            }
                        }
                    }
                };

                AdConfigManager.getInstance().setAffNameCallback(affCallback);
            }

            AdConfigManager.getInstance().loadConfig();
            AdConfigManager.getInstance().refreshConfig();

            // Sends events stored before init, now that common and device params have been set.
            EventStore.sendCachedEvents();

            if (!isAffNameEnabled) {
                BackgroundTasks.execute(new Runnable() {
                    @Override
                    public void run() {
                        DexLoadHelper.cacheApkClassLoader(sContext);

                        DexLoadHelper.notifyDexLoaded(sContext);

                        // Runs any init that AdConfigManager flagged as pending, after dexes are
                        // marked loaded and before A/B config starts.
                        if (AdConfigManager.getInstance().pendingAffInit || AdConfigManager.getInstance().pendingAbtInit) {
                            AdConfigManager.getInstance().runPendingInit();
                        }

                        initAbtConfigJson(sContext, "", false, 0, "", "", -1, null);
                        if (AdConfigManager.getInstance().remoteEnabled) {
                            ConfigLoader.init();
                        }
                    }
                });
            }
        }
    }

    public interface UPEuropeanUnionUserCheckCallBack {
        /**
         * 欧洲联盟用户检查返回结果
         *
         * @param isEuropeanUnionUser
         */
        void isEuropeanUnionUser(boolean isEuropeanUnionUser);

    }

    /**
     * 检查是否是欧盟用户
     *
     * @param context
     */
    public static void isEuropeanUnionUser(Context context, UPEuropeanUnionUserCheckCallBack upEuropeanUnionUserCheckCallBack) {
        // SdkInitializer performs the check and delivers the result to the callback.
        SdkInitializer.checkEuropeanUnionUser(context, upEuropeanUnionUserCheckCallBack);
    }

    /**
     * Reports the result of the privacy prompt; onAccessPrivacyInfoDefined is the refusal case.
     */
    public interface UPAccessPrivacyInfoStatusCallBack {
        /**
         * 同意隐私数据
         */
        void onAccessPrivacyInfoAccepted();

        /**
         * 拒绝隐私数据
         */
        void onAccessPrivacyInfoDefined();


    }

    public static AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum getAccessPrivacyInfoStatus(Context context) {
        // The stored int is an ordinal, which valueOf turns back into the enum.
        int storedStatus = ConfigStore.getInt(context, CharsetConfig.PRIVACY_STATUS_KEY);
        return AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum.valueOf(storedStatus);
    }


    public static void initAccessPrivacyInfoStatus(Context context) {
        SdkInitializer.checkValidation(context);
    }

    /**
     * 通知取信息权限状态
     *
     * @param context
     */
    public static void notifyAccessPrivacyInfoStatus(Context context, UPAccessPrivacyInfoStatusCallBack upAccessPrivacyInfoStatusCallBack) {


        int status = ConfigStore.getInt(context, CharsetConfig.PRIVACY_STATUS_KEY);

        // A known status answers the caller at once without any UI; a stored value matching none
        // of the three compared ordinals does nothing.
        if (status == AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusAccepted.ordinal()) {
            if (upAccessPrivacyInfoStatusCallBack != null) {
                upAccessPrivacyInfoStatusCallBack.onAccessPrivacyInfoAccepted();
            }
        } else if (status == AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusDefined.ordinal()) {
            if (upAccessPrivacyInfoStatusCallBack != null) {
                upAccessPrivacyInfoStatusCallBack.onAccessPrivacyInfoDefined();
            }
        } else if (status == AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusUnkown.ordinal()) {

            // The wrapper is set statically on the activity class before the activity starts. It
            // saves the user's choice first and then forwards it to the caller.
            UPAccessPrivacyInfoNotifyActivity.setStatusCallback(new UPAccessPrivacyInfoStatusCallBack() {
                @Override
                public void onAccessPrivacyInfoAccepted() {

                    updateAccessPrivacyInfoStatus(context, AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusAccepted);

                    if (upAccessPrivacyInfoStatusCallBack != null) {
                        upAccessPrivacyInfoStatusCallBack.onAccessPrivacyInfoAccepted();
                    }
                }

                @Override
                public void onAccessPrivacyInfoDefined() {

                    updateAccessPrivacyInfoStatus(context, AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusDefined);


                    if (upAccessPrivacyInfoStatusCallBack != null) {
                        upAccessPrivacyInfoStatusCallBack.onAccessPrivacyInfoDefined();
                    }
                }
            });


            Intent intent = new Intent(context, UPAccessPrivacyInfoNotifyActivity.class);
            // NEW_TASK is required because context may be an application context, which cannot
            // start an activity without it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public static void updateAccessPrivacyInfoStatus(final Context context, AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum upAccessPrivacyInfoStatusEnum) {

        int oldStatus = ConfigStore.getInt(context, CharsetConfig.PRIVACY_STATUS_KEY);
        // The ordinal is what gets stored, so reordering the enum constants would change the
        // meaning of saved values.
        final int status = upAccessPrivacyInfoStatusEnum.ordinal();

        ConfigStore.putInt(context, CharsetConfig.PRIVACY_STATUS_KEY,
                status);


        // Refusal also removes session params from event reporting and turns off
        // private-information access in analytics.
        if (upAccessPrivacyInfoStatusEnum == AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusDefined) {
            EventReporter.removeSessionParams();
            // 关闭userid少传参
            UpAnalysis.disableAccessPrivacyInformation();
        }

        // Privacy init and the status report run only when the status actually changes before the
        // SDK is initialized. For example, Unknown to Accepted before init triggers both, while
        // the same status again, or any call after init, triggers neither.
        if (oldStatus != status && sInitTimestamp <= 0) {
            AccessPrivacyInfoManager.init(context);
            // The report runs on a background task, off the calling thread.
            BackgroundTasks.execute(new Runnable() {
                @Override
                public void run() {
                    SdkInitializer.reportStatus(context, status);
                }
            });
        }
    }

    /**
     * Shared by startup and the public overload; the stored disable flag short-circuits both.
     */
    private static void initAbtConfigJson(Context context, String placementId, boolean useSystemConfig, int from, String host, String asExt, int activationDelay, String[] cacheExtraInfo) {
        if (ConfigStore.getBoolean(context, KEY_ADS_ABTEST_DISENALBE)) {
            if (AdsReporter.isEnabled()) {
                DebugLog.logInfo("ABTest is disable now.");
            }
            return;
        }

        // The AbTestManager instance is looked up by placementId, and startup passes an empty one.
        AbTestManager.getInstance(placementId).configure(context, placementId, useSystemConfig, from, host, asExt, activationDelay, cacheExtraInfo);
    }

    /**
     * 拉取adlager广告位广告
     */
    public static void loadBeldedorAdsByManual() {
        // Delegates to AdConfigManager; no init check is made here.
        AdConfigManager.getInstance().loadBeldedorAds();
    }

    /**
     * Rejects calls made before init (sContext is null) and empty placement ids, logging the
     * reason only when AdsReporter is enabled.
     */
    public static void initAbtConfigJson(final String placementId, final boolean useSystemConfig,
                                         final int from, final String host, final String asExt, final int activationDelay, final String[] cacheExtraInfo) {
        if (sContext == null) {
            if (AdsReporter.isEnabled()) {
                DebugLog.logInfo("AD SDK is not inited.");
            }
            return;
        }

        if (TextUtils.isEmpty(placementId)) {
            if (AdsReporter.isEnabled()) {
                DebugLog.logInfo("gameAccountId is null or empty.");
            }
            return;
        }
        initAbtConfigJson(sContext, placementId, useSystemConfig, from, host, asExt, activationDelay, cacheExtraInfo);
    }

    /**
     * Returns null before init, for an empty id, or while A/B testing is disabled. Otherwise it
     * returns the config from the "forcp" manager instance, which can itself be null.
     */
    public static JSONObject getAbtConfig(final String placementId) {
        if (sContext == null) {
            if (AdsReporter.isEnabled()) {
                DebugLog.logWarn("AD SDK is not inited.", placementId);
            }

            return null;
        }

        JSONObject config = null;
        if (TextUtils.isEmpty(placementId)) {
            if (AdsReporter.isEnabled()) {
                DebugLog.logWarn("placementId is null or empty.", placementId);
            }
            return config;
        }

        // getContext() yields the same application context that sContext holds, so this reads the
        // same stored flag.
        if (ConfigStore.getBoolean(getContext().getApplicationContext(), KEY_ADS_ABTEST_DISENALBE)) {
            if (AdsReporter.isEnabled()) {
                DebugLog.logWarn("ABTest is disable now.", placementId);
            }
            return config;
        }

        config = AbTestManager.getInstance("forcp").getAbTestConfig(sContext, placementId);
        if (AdsReporter.isEnabled()) {
            DebugLog.logPlacement("placementId:" + placementId + ", config:" + (config == null ? "" : config.toString()), placementId);
        }
        return config;
    }

    /**
     * A null config maps to null, not to an empty string.
     */
    public static String getAbtConfigString(final String placementId) {
        JSONObject jsonObject = getAbtConfig(placementId);
        return jsonObject == null ? null : jsonObject.toString();
    }

    /*
     * 设置解析客户提供的自定义ID
     *
     * @param customerId id
     */

    public static void setCustomerId(String customerId) {
        // Null or empty ids are ignored.
        if (!TextUtils.isEmpty(customerId)) {
            UpAnalysis.setCustomerId(customerId);
        }
    }

    /**
     * Zone choices for init(Context, UPAdsGlobalZone); Auto resolves the zone from storage or from
     * an IP lookup.
     */
    public enum UPAdsGlobalZone {
        UPAdsGlobalZoneForeign, // 海外区域
        UPAdsGlobalZoneDomestic, //中国&&边缘区域
        UPAdsGlobalZoneAuto
    }
}
