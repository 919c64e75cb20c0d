/*
 * Provides static entry points that a game engine bridge calls to drive the ad SDK.
 * bindSDKWithPolyProxyCallback stores a weak reference to the game Activity and initialises
 * UPAdsSdk for a chosen zone. It then hands the same Activity and PolyProxyCallback to the banner,
 * interstitial, reward video, back press and icon managers. After binding, the banner, icon,
 * interstitial and video methods forward to those singletons, and the report methods forward event
 * notices, the video ones only while AdsReporter is enabled. The Activity reference, engine type
 * and orientation live in static fields shared with subclasses such as PolyProxy, so the managers
 * receive the game Activity only once binding has run.
 */
package com.up.ads.unity;

import android.app.Activity;

import com.up.ads.UPAdsSdk;
import com.up.ads.UPInterstitialAd;
import com.up.ads.UPRewardVideoAd;
import com.up.ads.core.config.AdConfigManager;
import com.up.ads.report.AdsReporter;
import com.up.ads.report.DebugLog;
import com.up.ads.tool.AdLog;
import com.up.ads.wrapper.banner.UPGameEasyBannerWrapper;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaseProxy {

    public static final String TAG = "PolyProxy ===>";
    /**
     * Held weakly so the proxy does not keep a finished Activity alive; read it through
     * getActivity, which yields null both before any set and after the Activity is collected.
     */
    public static WeakReference<Activity> sActivity;
    /**
     * Stays -1 until binding copies the Activity's Configuration orientation into it.
     */
    public static int sActivityOrentation = -1;
    /**
     * Event names that subclasses pass as the first argument of PolyProxyCallback.sendToUnity when
     * reporting privacy consent and EU-user checks.
     */
    public static final String Function_Access_Privacy_Info_Accepted = "accepte_access_privacy_information";
    public static final String Function_Access_Privacy_Info_Defined = "define_access_privacy_information";
    public static final String Function_Access_Privacy_Info_Failed = "fail_access_privacy_information";
    public static final String Function_User_Is_European_User = "user_is_european_union";
    public static final String Function_User_IsNot_European_User = "user_not_is_european_union";

    /**
     * Engine type code: 0 until setGameEngineType is called, and PolyProxy sets 11 once it finds
     * the Unity send-message method.
     */
    private static int sGameEngineType = 0;

    public static void setApplicationDefaultFoucus(boolean isInit) {
        // Sets the banner wrapper's focus flag directly; binding calls this with true, while later
        // focus changes go through onApplicationFocus.
        UPGameEasyBannerWrapper.getInstance().isAppFocus = isInit;
    }


    public static void setCustomerId(String mid) {
        UPAdsSdk.setCustomerId(mid);

    }

    public static Activity getActivity() {
        return sActivity == null ? null : sActivity.get();
    }

    public static void exitAndroidApp()
    {
        // Kills the current process outright, so no Activity lifecycle callbacks or pending ad
        // work get a chance to run.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public static void setActivity(Activity activity) {
        // A null Activity is ignored, so passing null never clears an existing reference.
        if (activity == null) {
            return;
        }
        if (sActivity == null) {
            sActivity = new WeakReference<>(activity);
        } else {
            // When the stored referent is a different live Activity it is cleared and then
            // replaced below. When it is the same Activity nothing changes, and when it has
            // already been collected the new one is stored. For example, storing A then calling
            // with B leaves B, while calling with A again keeps the same reference object.
            if (sActivity.get() != null && sActivity.get() != activity) {
                sActivity.clear();
            }
            if (sActivity.get() == null) {
                sActivity = new WeakReference<>(activity);
            }
        }
    }

    /**
     * 通过反射查找当前未暂停的Activity。
     *
     * @return 找到的Activity，找不到时为null
     */
    public static Activity getCurrentActivity() {

        // Stays null unless a record that is not paused is found, so the result is null on any
        // reflection failure or when every activity is paused.
        Activity currentActivity = null;

        try {
            // Reaches the framework's hidden ActivityThread singleton and its private mActivities
            // map by reflection. Each record's private paused flag is checked, and the first
            // unpaused record's activity field is returned, so with several resumed activities the
            // pick depends on the map's iteration order.
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Method currentActivityThread = activityThread.getMethod("currentActivityThread");
            Object activityThreadObj = currentActivityThread.invoke(null);

            Field mActivities_field = activityThread.getDeclaredField("mActivities");
            mActivities_field.setAccessible(true);
            Map mActivities = (Map) mActivities_field.get(activityThreadObj);
            for (Object obj : mActivities.values()) {
                Class<?> activityRecord = obj.getClass();
                Field paused_field = activityRecord.getDeclaredField("paused");
                paused_field.setAccessible(true);
                if (!paused_field.getBoolean(obj)) {
                    Field activity_field = activityRecord.getDeclaredField("activity");
                    activity_field.setAccessible(true);
                    currentActivity = (Activity) activity_field.get(obj);
                    break;
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return currentActivity;
    }

    /**
     * 初始化SDK并绑定回调
     *
     * @param activity    游戏初始化的activity
     * @param gameZone    0:国外 1:国内 其它:自动识别
     * @param proxyImp    向游戏发送事件的回调
     */
    public static void bindSDKWithPolyProxyCallback(Activity activity,
                                                    int gameZone, PolyProxyCallback proxyImp) {
        // Nothing at all is initialised when the Activity is null; callers such as PolyProxy check
        // for an Activity first.
        if (activity != null) {
            //保存一份Activity弱引用，以方便后续调用
            setActivity(activity);

            // Maps the game's zone code to the SDK zone: 0 gives foreign, 1 gives domestic, and
            // any other value, such as the 2 that PolyProxy passes by default, keeps automatic
            // detection.
            UPAdsSdk.UPAdsGlobalZone zone = UPAdsSdk.UPAdsGlobalZone.UPAdsGlobalZoneAuto;//自动识别
            if (gameZone == 0) {
                zone = UPAdsSdk.UPAdsGlobalZone.UPAdsGlobalZoneForeign;//国外
            } else if (gameZone == 1) {
                zone = UPAdsSdk.UPAdsGlobalZone.UPAdsGlobalZoneDomestic;//国内
            }
            // The SDK is initialised before the managers get their Activity and callback. The weak
            // reference was stored first, so getActivity already works during this setup.
            UPAdsSdk.init(activity, zone);

            //顶部与底部Banner
            UPGameEasyBannerWrapper.getInstance().setGameActivity(activity);
            UPGameEasyBannerWrapper.getInstance().setPolyProxyCallback(proxyImp);
            //插屏广告
            InterstitialAdManager.getInstance().setGameActivity(activity);
            InterstitialAdManager.getInstance().setPolyProxyCallback(proxyImp);

            //激励视频
            RewardVideoManager.getInstance().setGameActivity(activity);
            RewardVideoManager.getInstance().setPolyProxyCallback(proxyImp);

            //返回按钮事件管理类
            BackPressManager.getInstance().setGameActivity(activity);
            BackPressManager.getInstance().setPolyProxyCallback(proxyImp);
            // init runs only after the back press manager has both its Activity and its callback.
            BackPressManager.getInstance().init();

            //icon广告管理类
            IconAdManager.getInstance().setGameActivity(activity);
            IconAdManager.getInstance().setPolyProxyCallback(proxyImp);


            setApplicationDefaultFoucus(true);//设置全局焦点状态
            // Records the orientation the Activity had at binding time; this class does not
            // refresh it later.
            sActivityOrentation = activity.getResources().getConfiguration().orientation;
        }
    }


    /**
     * 设置游戏引擎类型（找到Unity时为11）
     *
     * @param type 游戏类型
     */
    public static void setGameEngineType(int type) {
        sGameEngineType = type;
    }

    /**
     * 获取游戏引擎类型（找到Unity时为11）
     *
     * @return 游戏类型
     */
    public static int getGameEngineType() {
        return sGameEngineType;
    }

    ////////////////////////////////////////////>Banner Ads <////////////////////////////////////////////

    /**
     * 展示底部banner。<p/>
     * 需要在合适的时刻主动调用hideBottomBanner()去隐藏这个底部Banner
     *
     * @param mode 广告模式
     */
    public static void showBottomBanner(String mode) {
        // Position code 1 means bottom and 0 means top, in both the showBanner and hideBanner
        // calls here.
        UPGameEasyBannerWrapper.getInstance().showBanner(mode, 1);
    }

    /**
     * 展示顶部banner。<p/>
     * 需要在合适的时刻主动调用hideTopBanner()去隐藏这个顶部Banner
     *
     * @param mode 广告模式
     */
    public static void showTopBanner(String mode) {
        UPGameEasyBannerWrapper.getInstance().showBanner(mode, 0);
    }

    /**
     * 手动主动去隐藏底部Banner
     */
    public static void hideBottomBanner() {
        UPGameEasyBannerWrapper.getInstance().hideBanner(1);
    }

    /**
     * 手动主动去隐藏顶部Banner
     */
    public static void hideTopBanner() {
        UPGameEasyBannerWrapper.getInstance().hideBanner(0);
    }

    /**
     * 设置顶部Banner的顶部留边
     *
     * @param padding 顶部留边
     */
    public static void setTopBannerTopPadding(int padding) {
        UPGameEasyBannerWrapper.getInstance().setTopBannerTopPadding(padding);
    }

    /**
     * 	应用焦点变化时调用
     */
    public static void onApplicationFocus(boolean hasFocus){
        // Focus goes to the banner wrapper first. The config manager is told only about gaining
        // focus, not losing it, and then the video and interstitial managers receive both
        // directions.
        UPGameEasyBannerWrapper.getInstance().onApplicationFocus(hasFocus);

        if (hasFocus){
            AdConfigManager.getInstance().onFocusGained();
        }

        RewardVideoManager.getInstance().onApplicationFocus(hasFocus);
        InterstitialAdManager.getInstance().onApplicationFocus(hasFocus);
    }

    //手动触发广告加载
    public static void loadAnroidAdsByManual(){
        //主动调用加载
        AdConfigManager.getInstance().loadAds();
    }


    /**
     * 移除指定的Banner
     *
     * @param mode
     */
    public static void removeBanner(String mode) {

        UPGameEasyBannerWrapper.getInstance().removeBanner(mode);
    }

    ////////////////////////////////////////////>Banner Ads <////////////////////////////////////////////


    ////////////////////////////////////////////>IconAd<////////////////////////////////////////////

    public static void showIconAd(double realx, double realy, double realwidth, double relheigth, double screenWidth, String icontype) {
        // Casting each double to int truncates toward zero, so 12.9 becomes 12 and -0.5 becomes 0
        // before the int overload runs.
        showIconAd((int) realx, (int) realy, (int) realwidth, (int) relheigth, (int) screenWidth, icontype);
    }

    /**
     * 展示IconAd
     * @param realx x坐标位置  unity中像素
     * @param realy y坐标位置
     * @param realwidth  width 像素
     * @param relheigth height像素
     * @param screenWidth 屏幕宽度
     * @param icontype  请求时机
     */
    public static void showIconAd(int realx, int realy, int realwidth, int relheigth, int screenWidth, String icontype) {
        IconAdManager.getInstance().showIcon(realx, realy, realwidth, relheigth, screenWidth, icontype);
    }

    /**
     * 移除IconAd
     * @param icontype  请求时机
     */
    public static void removeIconAd(String icontype) {
        IconAdManager.getInstance().removeIcon(icontype);
    }

    ////////////////////////////////////////////>IconAd<////////////////////////////////////////////


    ////////////////////////////////////////////>InterstitialAd<////////////////////////////////////////////

    /**
     * 展示插屏广告
     *
     * @param mode 广告模式
     */
    public static void showInterstitial(String mode) {
        InterstitialAdManager.getInstance().show(mode);
    }

    /**
     * 检查指定模式下插屏广告是否已经加载成功
     *
     * @return 是否可用的标志
     */
    public static boolean isInterstitialReady(String mode) {
        return InterstitialAdManager.getInstance().isReady(mode);
    }


    /**
     * 设置插屏广告回调点
     *
     * @param atType 回调点
     */
    public static void setInterstitialCallbackAt(String atType) {
        InterstitialAdManager.getInstance().setCallbackAt(atType);
    }

    /**
     * 插屏广告点击了
     *
     * @param channel    插屏广告的渠道
     * @param posationid 多个插屏广告配置中，插屏广告位置id
     */
    public static void reportILClick(String posationid, String channel) {
        // Interstitial reports are forwarded without checking AdsReporter.isEnabled, unlike the
        // reward video reports below.
        InterstitialAdManager.getInstance().reportClick(posationid, channel);
    }

    /**
     * 插屏广告展示了
     *
     * @param channel    插屏广告的渠道
     * @param posationid 多个插屏广告配置中，插屏广告位置id
     */
    public static void reportILShowDid(String posationid, String channel) {
        InterstitialAdManager.getInstance().reportShowDid(posationid, channel);
    }

    /**
     * 插屏广告关闭了
     *
     * @param channel    插屏广告的渠道
     * @param posationid 多个插屏广告配置中，插屏广告位置id
     */
    public static void reportILClose(String posationid, String channel) {
        InterstitialAdManager.getInstance().reportClose(posationid, channel);
    }

    ////////////////////////////////////////////>InterstitialAd<////////////////////////////////////////////


    public static void printToken() {

    }

    ////////////////////////////////////////////>Video Ads<////////////////////////////////////////////

    /**
     * 设置激励视频加载回调
     */
    public static void setRewardVideoLoadCallback() {

        RewardVideoManager.getInstance().setLoadCallback();
    }

    /**
     * 是否可以展示视频广告
     */
    public static boolean isRewardReady() {

        return RewardVideoManager.getInstance().isReady();
    }

    /**
     * 展示视频广告
     *
     * @param mode 广告模式
     */
    public static void showRewardVideo(String mode) {
        RewardVideoManager.getInstance().showVideo(mode);
    }

    /**
     * 视频广告展示了
     */
    public static void reportRDShowDid(String posationid) {
        // Each video report is forwarded only while AdsReporter is enabled; otherwise the call
        // does nothing.
        if (AdsReporter.isEnabled()) {
            RewardVideoManager.getInstance().reportShowDid(posationid);
        }
    }

    /**
     * 视频广告点击了
     */
    public static void reportRDRewardClick(String posationid) {
        if (AdsReporter.isEnabled()) {
            RewardVideoManager.getInstance().reportClick(posationid);
        }
    }

    /**
     * 视频广告奖励了
     */
    public static void reportRDRewardGiven(String posationid) {
        if (AdsReporter.isEnabled()) {
            RewardVideoManager.getInstance().reportGiven(posationid);
        }
    }


    /**
     * 视频广告关闭了
     */
    public static void reportRDRewardClose(String posationid) {
        if (AdsReporter.isEnabled()) {
            RewardVideoManager.getInstance().reportClose(posationid);
        }
    }


    /**
     * 视频广告取消了
     */
    public static void reportRDRewardCancel(String posationid) {
        if (AdsReporter.isEnabled()) {
            RewardVideoManager.getInstance().reportCancel(posationid);
        }
    }

    ////////////////////////////////////////////>Video Ads<////////////////////////////////////////////


    public static void initAbtConfigJson(String appID, boolean is180, int screenType, String channelId, String gameVersion,
                                         int time, String errorCodes) {
        // errorCodes is expected as a JSON object whose "array" member lists the codes. For
        // example, {"array":["a","b"]} yields a two-element list, while null, an empty string, a
        // missing or empty array, or any parse error leaves list null.
        String[] list = null;
        if (null != errorCodes && errorCodes.length() > 0) {
            try {
                JSONObject msgValue = new JSONObject(errorCodes);
                JSONArray array = msgValue.optJSONArray("array");
                if (null != array) {
                    int size = array.length();
                    if (size > 0) {
                        list = new String[size];
                        for (int index = 0; index < size; index++) {
                            list[index] = array.getString(index);
                        }
                    }
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
                // Resetting to null discards a partly filled array if reading an element fails
                // midway.
                list = null;
            }
        }


        // The SDK receives the other arguments even when no codes were parsed, in which case the
        // list is null.
        UPAdsSdk.initAbtConfigJson(appID, is180, screenType, channelId, gameVersion, time, list);
    }


    /////////////////////////////////调试使用/////////////////////////////////////
    public static void showVideoDebugActivity() {
        // Uses only the stored Activity; when binding has not stored one or it was collected,
        // nothing is shown and a log line is written instead.
        Activity activity = BaseProxy.getActivity();
        if (activity != null) {
            // The returned instance is not kept; only the call itself happens before the debug
            // screen is opened.
            UPRewardVideoAd.getInstance(activity);
            UPRewardVideoAd.showVideoDebugActivity(activity);
        } else {
            unityLogi(TAG, "fail to showVideoDebugActivity, sGameActivity is null.");
        }
    }

    public static void showInterstitialDebugActivity() {
        Activity activity = BaseProxy.getActivity();
        if (activity != null) {
            // The debug interstitial is created on first use with a fixed placement string and
            // reused by later calls; nothing happens without a stored Activity.
            if (null == beldedorInterstitialAd) {
                beldedorInterstitialAd = new UPInterstitialAd(activity, "aaaa");
            }
            beldedorInterstitialAd.showInterstitialDebugActivity(activity);
        }
    }

    private static UPInterstitialAd beldedorInterstitialAd;

    ////////////////////////////////////////////>日志输出<////////////////////////////////////////////
    public static void unityLogi(String tag, String message) {
        // Tag and message are joined with no separator, e.g. TAG and "x" log as "PolyProxy ===>x".
        AdLog.i(tag + message);
    }

    ////////////////////////////////////////////>日志输出<////////////////////////////////////////////


    /**
     * 处理手机返回按钮事件
     */
    public static void onBackPressed() {
        BackPressManager.getInstance().onBackPressed();
    }


    /**
     * 是否开启对Android广告事件的上报
     */
    public static boolean isReportOnlineEnable() {

        // Reports the same AdsReporter flag that gates the video reports and the debug send and
        // receive logging.
        return AdsReporter.isEnabled();
    }


    ///////////////////////////////////////以下是为了上报，调试用的
    public static void reportIvokePluginMethodSend(String message) {
        // Debug send and receive logs are written only while reporting is enabled.
        if (AdsReporter.isEnabled()) {
            DebugLog.logSend(message);
        }
    }


    public static void reportIvokePluginMethodReceive(String message) {
        if (AdsReporter.isEnabled()) {
            DebugLog.logReceive(message);
        }
    }
}
