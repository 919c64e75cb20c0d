/*
 * Wraps one interstitial placement for the app: it finds the placement's config, builds an ad
 * request from it, picks a ready adapter, shows that adapter after a random delay, and passes
 * adapter events on to the app listener while sending report events. initConfig runs at the start
 * of the constructors, isReady, isReadyNotBoot and show, and it overwrites the shared mConfig each
 * time. isReadyNotBoot then replaces mRequest and mInterstitialAdapter, and show's scheduled task,
 * playAd and the listener callbacks read those fields later. load polls isReadyNotBoot on the main
 * looper until an adapter is ready or its retries run out. Closing an ad destroys the adapter and
 * schedules a reload one minute later.
 */
package com.up.ads.wrapper.interstitial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.DateUtils;

import com.up.ads.UPAdsSdk;
import com.up.ads.core.config.AdConfigManager;
import com.up.ads.core.config.PlacementConfig;
import com.up.ads.core.request.AdRequest2;
import com.up.ads.core.request.AdRequestFactory;
import com.up.ads.core.config.AdShowConfig;
import com.up.ads.core.config.AdTimeStrategy;
import com.up.ads.core.config.AdConfigRegistry;
import com.up.ads.adapter.AdAdapterListener;
import com.up.ads.adapter.BaseAdAdapter;
import com.up.ads.adapter.unit.AdType;
import com.up.ads.report.AdsReporter;
import com.up.ads.report.DebugLog;
import com.up.ads.sampling.SessionManager;
import com.up.ads.strings.AdKeys;
import com.up.ads.tool.AccessPrivacyInfoManager;
import com.up.ads.tool.AdLog;
import com.up.ads.uff3f.advertising.ConfigStore;
import com.up.ads.uff3f.advertising.EventReporter;
import com.up.ads.uff3f.advertising.TaskScheduler;
import com.up.ads.uff3f.decode.CharsetConfig;
import com.up.ads.unity.PolyProxy;
import com.up.ads.wrapper.activity.UPAccessPrivacyInfoNotifyActivity;
import com.up.ads.wrapper.activity.UPInterstitialDialogActivity;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;

public class UPInterstitialWrapper {

    /**
     * Held weakly so the wrapper does not keep the Activity alive; each use checks get() for null,
     * and the reload task and dialogs use UPAdsSdk.getContext() instead.
     */
    private WeakReference<Context> mContext;
    /**
     * Adapter picked by the latest isReadyNotBoot call, which replaces it, possibly with null, on
     * every check; onAdClosed destroys and clears it. Reporting code and playAd read whatever it
     * holds at that moment.
     */
    private BaseAdAdapter mInterstitialAdapter;
    private String mPlacement;
    protected UPInterstitialLoadCallback mAdsCallback;

    /**
     * ConfigStore key for the time the remove-message dialog was last started; onAdClosed compares
     * it with today so the dialog opens at most once per calendar day.
     */
    private static final String KEY_SHOW_AD_REMOVE_MSG_MILLS = "show_ad_remove_msg";

    /**
     * Rebuilt from mConfig by AdRequestFactory in the constructors, isReady and isReadyNotBoot; it
     * stays null if the constructor's config lookup failed.
     */
    private AdRequest2<BaseAdAdapter> mRequest;
    /**
     * Overwritten by every initConfig call, so it always holds the result of the most recent
     * lookup.
     */
    private PlacementConfig mConfig;
    /**
     * Non-null only while a load poll is pending; load() uses this to avoid starting a second
     * poll.
     */
    private Handler mHandler;
    /**
     * 当前展示广告的请求id，在 show() 时赋值
     */
    private String mTempRequestId;

    /**
     * Throws on a null activity. When a config is found it builds the request and preloads it if
     * either preload flag is on, except in Unity games. If no config is found, mRequest stays null
     * and nothing is preloaded.
     */
    public UPInterstitialWrapper(Activity activity, String placement) {
        if (activity == null) {
            throw new IllegalArgumentException("activity is null");
        }

        mContext = new WeakReference<>(activity);
        mPlacement = placement;
        if (initConfig()) {
            mRequest = AdRequestFactory.create(mConfig);
            boolean isPreload = AdConfigManager.getInstance().preloadEnabled || AdConfigManager.getInstance().preloadOnBoot;
            if (isPreload && !PolyProxy.isUnityGame() && mRequest != null) {
                mRequest.preload(activity);
            }
        }
    }

    /**
     * Any non-Activity context is replaced by the SDK context before it is stored. Preloading then
     * runs only if the stored context is an Activity, and unlike the Activity constructor this one
     * does not check PolyProxy.isUnityGame.
     */
    @Deprecated
    public UPInterstitialWrapper(Context context, String placement) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        if (!(context instanceof Activity)) {
            context = UPAdsSdk.getContext();
        }
        mContext = new WeakReference<>(context);
        mPlacement = placement;
        if (initConfig()) {
            mRequest = AdRequestFactory.create(mConfig);
            boolean isPreload = AdConfigManager.getInstance().preloadEnabled || AdConfigManager.getInstance().preloadOnBoot;
            if (isPreload && context instanceof Activity && mRequest != null) {
                mRequest.preload(context);
            }
        }
    }

    /**
     * Destroys the current adapter and drops any pending load poll. Nulling mHandler lets a later
     * load() start a fresh poll; mInterstitialAdapter itself is left set.
     */
    public void destroy() {
        if (mInterstitialAdapter != null) {
            mInterstitialAdapter.destroy();
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }

    /**
     * Counts as a non-load call, so the result can be reported and the AdTimeStrategy gate
     * applies; useCount true is passed on to createAdapter.
     */
    public boolean isReady() {
        return isReady(false, true);
    }

    /**
     * For the "boot" ad type it starts loadAd and returns true without checking any adapter; every
     * other type goes on to isReadyNotBoot, which looks up the config again. Any Throwable is
     * logged and turns into false.
     */
    public boolean isReady(boolean isLoad, boolean useCount) {
        try {
            if (!initConfig()) {
                logIsReadyResult(isLoad, false, "config init failed");
                return false;
            }

            mRequest = AdRequestFactory.create(mConfig);
            String adType = mConfig.getAdType();
            if (adType.equals("boot")) {
                if (mRequest != null) {
                    if (mContext != null && mContext.get() != null) {
                        mRequest.loadAd(mContext.get());
                    }
                }
                logIsReadyResult(isLoad, true, "ad_type is boot");
                return true;
            }
        } catch (Throwable e) {
            EventReporter.getInstance()
                    .logError("UPInterstitialWrapper isReady: " + e.getMessage());
            logIsReadyResult(isLoad, false, "exception happened");
            return false;
        }
        return isReadyNotBoot(isLoad, useCount);
    }

    /**
     * Times of the last reported true and false results; logIsReadyResult throttles each result
     * value on its own.
     */
    private long mReadyTrueMills;
    private long mReadyFalseMills;
    /**
     * 开启上报时，上报非 load 调用的 isReady 结果，同一结果 3 秒内只上报一次
     */
    private void logIsReadyResult(boolean isLoad, boolean ready, String msg) {
        // Example: a false result reported at t=0 ms blocks further false reports until t=3000,
        // but a true result at t=1000 is still sent, because only mReadyTrueMills limits it. Calls
        // made with isLoad true are never reported.
        if (!isLoad && AdConfigRegistry.getInstance().isLogEnabled()
                && (ready || System.currentTimeMillis() - mReadyFalseMills >= 3 * DateUtils.SECOND_IN_MILLIS)
                && (!ready || System.currentTimeMillis() - mReadyTrueMills >= 3 * DateUtils.SECOND_IN_MILLIS)) {
            if (!ready) {
                mReadyFalseMills = System.currentTimeMillis();
            } else {
                mReadyTrueMills = System.currentTimeMillis();
            }
            try {
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put(AdKeys.KEY_PLACEMENT, mPlacement);
                hashMap.put(AdKeys.KEY_READY, ready ? "1" : "0");
                // Adapter details go only with ready results. The ad unit id is URL-encoded with
                // CharsetConfig.CHARSET, and any exception is swallowed so reporting never changes
                // the readiness result.
                if (ready && mInterstitialAdapter != null) {
                    if (mInterstitialAdapter != null && mInterstitialAdapter.getConfig() != null
                            && mInterstitialAdapter.getConfig().adUnitId != null) {
                        hashMap.put(AdKeys.KEY_AD_UNIT_ID, URLEncoder.encode(mInterstitialAdapter.getConfig().adUnitId, CharsetConfig.CHARSET));
                    }
                    hashMap.put(AdKeys.KEY_REQUEST_ID, mInterstitialAdapter.getRequestId());
                }
                hashMap.put(CharsetConfig.KEY_MESSAGE, msg);
                EventReporter.getInstance().setEventName(AdKeys.EVENT_READY_CHECK).addHashParams(hashMap)
                        .send();
            } catch (Throwable e) {

            }
        }
    }

    /**
     * Checks, in order: config present, context alive, time since SDK init, then a freshly created
     * adapter that must be valid and ready; non-load calls also need AdTimeStrategy. Even when it
     * returns false it has already replaced mRequest and mInterstitialAdapter.
     */
    private boolean isReadyNotBoot(boolean isLoad, boolean useCount) {
        try {
            if (!initConfig()) {
                logIsReadyResult(isLoad, false, "config init failed");
                return false;
            }

            if (mContext == null || mContext.get() == null) {
                logIsReadyResult(isLoad, false, "context is null");
                return false;
            }

            // 获取策略配置，并控制时间展示策略
            AdShowConfig showConfig = mConfig.getShowConfig();
            if (showConfig != null){
                // Example: with a threshold of 30000 ms and the SDK initialized 10 s ago,
                // passedTime is 10000, which is below 30000, so the placement is reported not
                // ready.
                long passedTime = System.currentTimeMillis() - UPAdsSdk.getInitTimestamp();
                if (passedTime < showConfig.getTimeThreshold()) {
                    logIsReadyResult(isLoad, false, "trigger not time to show");
                    return false;
                }
            }


            // With no show config, a null strategy name goes to createAdapter.
            String showStrategy;
            if (showConfig == null) {
                showStrategy = null;
            } else {
                showStrategy = showConfig.getStrategyName();
            }
            mRequest = AdRequestFactory.create(mConfig);
            // useCount comes from the caller: true from isReady() and from load's first check,
            // false from load's polls and from show's task.
            mInterstitialAdapter = mRequest
                    .createAdapter(mContext.get(), showStrategy, useCount);

            boolean isReady = mInterstitialAdapter != null && mInterstitialAdapter.isValid()
                    && mInterstitialAdapter.isReady();

            // Load checks skip the time gate, so load can report success while isReady() still
            // returns false because AdTimeStrategy does not allow a show yet.
            if (!isLoad) {
                if (isReady && AdTimeStrategy.isAllowedByTime(mConfig)) {
                    isReady = true;
                } else {
                    isReady = false;
                }
            }
            logIsReadyResult(isLoad, isReady, "load result");
            return isReady;
        } catch (Throwable e) {
            EventReporter.getInstance()
                    .logError("UPInterstitialWrapper isReadyNotBoot: " + e.getMessage());
            logIsReadyResult(isLoad, false, "exception happened");
        }

        return false;
    }

    /**
     * Created lazily once and attached to every adapter by playAd. Its callbacks read the
     * wrapper's fields when they fire, not the values held when it was created.
     */
    private AdAdapterListener mBaseAdListener;

    private AdAdapterListener getBaseAdListener() {
        if (mBaseAdListener == null) {
            mBaseAdListener = new AdAdapterListener() {
                @Override
                public void onAdStarted() {

                }

                @Override
                public void onAdOpened() {
                    AdLog.debug("UPInterstitialWrapper onAdOpened: " + mPlacement);
                    if (mUPInterstitialAdListener != null) {
                        mUPInterstitialAdListener.onDisplayed();
                    }
                    if (AdsReporter.isEnabled()) {
                        String adUnitId = null;
                        String requestId = null;
                        if (mInterstitialAdapter != null
                                && mInterstitialAdapter.getConfig() != null) {
                            adUnitId = mInterstitialAdapter.getConfig().adUnitId;
                            requestId = mInterstitialAdapter.getRequestId();
                        }
                        // The message records whether an app listener was set when the ad opened.
                        DebugLog.logOpened(mPlacement, adUnitId,
                                AdKeys.OPENED_PREFIX
                                        + (mUPInterstitialAdListener != null),
                                requestId);
                    }
                }

                @Override
                public void onAdClicked() {
                    AdLog.debug(AdKeys.CLICKED_PREFIX + mPlacement);
                    if (mUPInterstitialAdListener != null) {
                        mUPInterstitialAdListener.onClicked();
                    }
                    // With click reporting on, it records a session keyed by platform name, the
                    // request id captured in show, and the ad unit id.
                    if (AdConfigManager.getInstance().reportClickEnabled && mInterstitialAdapter != null) {
                        SessionManager.getInstance().addSession(
                                mInterstitialAdapter.getConfig().getPlatformName(),
                                mTempRequestId, mInterstitialAdapter.getConfig().adUnitId);
                    }
                    if (AdsReporter.isEnabled()) {
                        String adUnitId = null;
                        String requestId = null;
                        if (mInterstitialAdapter != null
                                && mInterstitialAdapter.getConfig() != null) {
                            adUnitId = mInterstitialAdapter.getConfig().adUnitId;
                            requestId = mInterstitialAdapter.getRequestId();
                        }
                        DebugLog.logClicked(mPlacement, adUnitId, AdKeys.CLICKED_CALLBACK_PREFIX
                                + (mUPInterstitialAdListener != null), requestId);
                    }
                    try {
                        HashMap<String, String> hashMap = new HashMap<>();
                        if (mInterstitialAdapter != null && mInterstitialAdapter.getConfig() != null
                                && mInterstitialAdapter.getConfig().adUnitId != null) {
                            hashMap.put(AdKeys.KEY_AD_UNIT_ID, URLEncoder.encode(mInterstitialAdapter.getConfig().adUnitId, CharsetConfig.CHARSET));
                        }
                        hashMap.put(AdKeys.KEY_PLACEMENT, mPlacement);
                        // mTempRequestId was captured in show before playAd called
                        // generateRequestId, while the DebugLog block above reads getRequestId()
                        // at click time, so the two ids may differ.
                        hashMap.put(AdKeys.KEY_REQUEST_ID, mTempRequestId);
                        EventReporter.getInstance().setEventName(AdKeys.EVENT_CLICK).addHashParams(hashMap)
                                .send();
                    } catch (Throwable e) {
                        EventReporter.getInstance().logError(AdKeys.CLICKED_PREFIX + e.getMessage());
                    }
                }

                @Override
                public void onAdClosed() {
                    AdLog.debug("UPInterstitialWrapper onAdClosed: " + mPlacement);
                    // The application context is used for ConfigStore and for starting the dialog,
                    // because the stored Activity may already be gone.
                    final Context appContext = UPAdsSdk.getContext().getApplicationContext();
                    try {
                        if (mUPInterstitialAdListener != null) {
                            mUPInterstitialAdListener.onClosed();
                        }

                        if (AdsReporter.isEnabled()) {
                            String adUnitId = null;
                            String requestId = null;
                            if (mInterstitialAdapter != null
                                    && mInterstitialAdapter.getConfig() != null) {
                                adUnitId = mInterstitialAdapter.getConfig().adUnitId;
                                requestId = mInterstitialAdapter.getRequestId();
                            }
                            DebugLog.logClosed(mPlacement, adUnitId, "InterstitialAd onClosed() is called: " + (mUPInterstitialAdListener != null), requestId);
                        }

                        // Example: if the dialog was last started yesterday, isToday is false, so
                        // the current time is stored and the dialog starts; a second close on the
                        // same day finds today's timestamp and skips it.
                        if (mContext != null && mConfig != null &&
                                mConfig.isRemoveMsgEnabled() &&
                                !DateUtils.isToday(ConfigStore.getLong(appContext,
                                        KEY_SHOW_AD_REMOVE_MSG_MILLS))) {
                            ConfigStore.putLong(appContext,
                                    KEY_SHOW_AD_REMOVE_MSG_MILLS, System.currentTimeMillis());
                            Intent adsDialogIntent = new Intent(appContext,
                                    UPInterstitialDialogActivity.class);
                            // NEW_TASK is needed because the activity is started from an
                            // application context, not an Activity.
                            adsDialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            appContext.startActivity(adsDialogIntent);
                        }

                        try {
                            HashMap<String, String> hashMap = new HashMap<>();
                            if (mInterstitialAdapter != null && mInterstitialAdapter.getConfig() != null
                                    && mInterstitialAdapter.getConfig().adUnitId != null) {
                                hashMap.put(AdKeys.KEY_AD_UNIT_ID, URLEncoder.encode(mInterstitialAdapter.getConfig().adUnitId, CharsetConfig.CHARSET));
                            }
                            hashMap.put(AdKeys.KEY_PLACEMENT, mPlacement);
                            hashMap.put(AdKeys.KEY_REQUEST_ID, mTempRequestId);
                            EventReporter.getInstance().setEventName(AdKeys.EVENT_CLOSE).addHashParams(hashMap)
                                    .send();
                        } catch (Throwable e) {
                            EventReporter.getInstance().logError("UPInterstitialWrapper onAdClosed: " + e.getMessage());
                        }

                        // The closed adapter is destroyed and cleared so it is not shown again;
                        // the next isReadyNotBoot picks a new one.
                        if (mInterstitialAdapter != null) {
                            try {
                                mInterstitialAdapter.destroy();
                                mInterstitialAdapter = null;
                            } catch (Throwable e) {

                            }
                        }
                        // Reloads 60 s after the close. The task reads mRequest and mContext when
                        // it runs and uses the SDK context if the Activity has been collected; the
                        // outer try swallows every failure in this callback.
                        if (mRequest != null) {
                            if (mContext != null && mContext.get() != null) {
                                TaskScheduler.scheduleDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Context context = mContext.get();
                                        mRequest.loadAd(context != null ? context : UPAdsSdk.getContext());
                                    }
                                }, 60 * DateUtils.SECOND_IN_MILLIS);
                            }
                        }

                    } catch (Throwable e) {

                    }

                }
            };
        }
        return mBaseAdListener;
    }

    /**
     * A null callback is stored and the call returns without doing anything. If an adapter is
     * ready now, onLoadSuccessed fires synchronously; otherwise a poll starts unless one is
     * already pending.
     */
    public void load(UPInterstitialLoadCallback adsCallback) {
        this.mAdsCallback = adsCallback;
        if (mAdsCallback == null) {
            return;
        }

        if (isReadyNotBoot(true, true)) {
            if (mAdsCallback != null) {
                mAdsCallback.onLoadSuccessed(mPlacement);
            }
        } else {
            if (mHandler == null) {
                // Polls every 5 seconds. count allows 12 reschedules, so checks run at 5, 10, …,
                // 65 s, and onLoadFailed fires on the 13th failed check at about 65 s. mHandler is
                // cleared after a final success or failure, or by destroy(). While a poll is
                // pending, a new load() only replaces mAdsCallback, and the pending poll reports to
                // that latest callback.
                mHandler = new Handler(Looper.getMainLooper()) {
                    int count = 0;
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        // Polls pass useCount false. If a later load(null) cleared the callback, a
                        // ready result takes the retry branch instead of succeeding.
                        if (isReadyNotBoot(true, false) && mAdsCallback != null) {
                            mAdsCallback.onLoadSuccessed(mPlacement);
                        } else {
                            if (count < 12) {
                                count += 1;
                                if (mHandler != null) {
                                    mHandler.sendEmptyMessageDelayed(0, 5 * DateUtils.SECOND_IN_MILLIS);
                                }
                                return;
                            } else {
                                if (mAdsCallback != null) {
                                    mAdsCallback.onLoadFailed(mPlacement);
                                }
                            }
                        }
                        // Reached only after success or the final failure; the retry branch
                        // returns early and keeps the handler.
                        mHandler = null;
                    }
                };
                // The first poll runs 5 s after load().
                mHandler.sendEmptyMessageDelayed(0, 5 * DateUtils.SECOND_IN_MILLIS);
            }
        }
    }

    /**
     * Read when each adapter callback fires, so it can be set before or after show().
     */
    private UPInterstitialAdListener mUPInterstitialAdListener;
    public void setUpInterstitialAdListener(UPInterstitialAdListener listener) {
        mUPInterstitialAdListener = listener;
    }

    /**
     * The three reportIL* methods log an app-supplied entrance string through DebugLog with the
     * current adapter's unit and request ids, which are null when there is no adapter or config.
     */
    public void reportILDidShow(String entrance) {
        String adUnitId = null;
        String requestId = null;
        if (mInterstitialAdapter != null
                && mInterstitialAdapter.getConfig() != null) {
            adUnitId = mInterstitialAdapter.getConfig().adUnitId;
            requestId = mInterstitialAdapter.getRequestId();
        }
        DebugLog.logShow(mPlacement, adUnitId, entrance, requestId);
    }

    public void reportILDidClick(String entrance) {
        String adUnitId = null;
        String requestId = null;
        if (mInterstitialAdapter != null
                && mInterstitialAdapter.getConfig() != null) {
            adUnitId = mInterstitialAdapter.getConfig().adUnitId;
            requestId = mInterstitialAdapter.getRequestId();
        }
        DebugLog.logClick(mPlacement, adUnitId, entrance,
                requestId);
    }

    public void reportILDidClose(String entrance) {
        String adUnitId = null;
        String requestId = null;
        if (mInterstitialAdapter != null
                && mInterstitialAdapter.getConfig() != null) {
            adUnitId = mInterstitialAdapter.getConfig().adUnitId;
            requestId = mInterstitialAdapter.getRequestId();
        }
        DebugLog.logClose(mPlacement, adUnitId, entrance, requestId);
    }

    /**
     * For the "boot" type it starts loadAd but, unlike isReady, goes on to schedule a show.
     * Nothing is shown if the task's readiness check fails, and no callback reports that.
     */
    public void show() {
        if (!initConfig()) {
            return;
        }

        String adType = mConfig.getAdType();
        if (adType.equals("boot")) {
            if (mRequest != null) {
                if (mContext != null && mContext.get() != null) {
                    mRequest.loadAd(mContext.get());
                }
            }
        }

        // Example: with minDelay 1000 and maxDelay 3000, a random value of 0.5 gives 1000 + 1000 =
        // 2000 ms; when maxDelay is at least minDelay the delay falls in the range from minDelay
        // up to, but not including, maxDelay.
        long minDelay = mConfig.getMinDelay();
        long maxDelay = mConfig.getMaxDelay();
        TaskScheduler.schedule(new Runnable() {
            @Override
            public void run() {
                try {
                    // Readiness is checked again when the task runs, with isLoad true, so the
                    // AdTimeStrategy gate is not applied here. This picks a new adapter, which may
                    // not be the one an earlier isReady() saw.
                    if (isReadyNotBoot(true, false) && mInterstitialAdapter != null) {
                        // Captured before playAd regenerates the request id, and used as the id
                        // for click and close events.
                        mTempRequestId = mInterstitialAdapter.getRequestId();
                        AdLog.debug("UPInterstitialWrapper 插屏广告" + mPlacement + "展示, 联盟："
                                + mInterstitialAdapter.getConfig().network);
                        // Stamps this wrapper's placement onto the adapter's config before it is
                        // shown.
                        mInterstitialAdapter.getConfig().placement = mPlacement;
                        try {
                            HashMap<String, String> hashMap = new HashMap<>();
                            if (mInterstitialAdapter != null && mInterstitialAdapter.getConfig() != null
                                    && mInterstitialAdapter.getConfig().adUnitId != null) {
                                hashMap.put(AdKeys.KEY_AD_UNIT_ID, URLEncoder.encode(mInterstitialAdapter.getConfig().adUnitId, CharsetConfig.CHARSET));
                            }
                            hashMap.put(AdKeys.KEY_PLACEMENT, mPlacement);
                            hashMap.put(AdKeys.KEY_REQUEST_ID, mTempRequestId);
                            // Names joined by getReadyAffNames; mRequest was just set by
                            // isReadyNotBoot.
                            hashMap.put(AdKeys.KEY_AFF_NAMES, getReadyAffNames());
                            EventReporter.getInstance().setEventName(AdKeys.EVENT_SHOW_REQUEST).addHashParams(hashMap).send();
                        } catch (Throwable e) {

                        }
                        try {
                            HashMap<String, String> hashMap = new HashMap<>();
                            if (mInterstitialAdapter != null && mInterstitialAdapter.getConfig() != null
                                    && mInterstitialAdapter.getConfig().adUnitId != null) {
                                hashMap.put(AdKeys.KEY_AD_UNIT_ID, URLEncoder.encode(mInterstitialAdapter.getConfig().adUnitId, CharsetConfig.CHARSET));
                            }
                            hashMap.put(AdKeys.KEY_PRIORITY, "" + mInterstitialAdapter.getPriority());
                            hashMap.put(AdKeys.KEY_PLACEMENT, mPlacement);
                            hashMap.put(AdKeys.KEY_REQUEST_ID, mTempRequestId);
                            EventReporter.getInstance().setEventName(AdKeys.EVENT_SHOW_RESULT).addHashParams(hashMap).send();
                        } catch (Throwable e) {

                        }
                        final Context context = UPAdsSdk.getContext();
                        // If privacy consent still needs asking, the notice activity opens and
                        // playAd is deferred to its callback; both outcomes play the ad and store
                        // the matching status. The callback is set before the activity starts, so
                        // it is in place when the activity reports.
                        if (AccessPrivacyInfoManager.isPrivacyInfoNeedAsk(context)) {
                            UPAccessPrivacyInfoNotifyActivity.setStatusCallback(new UPAdsSdk.UPAccessPrivacyInfoStatusCallBack() {
                                @Override
                                public void onAccessPrivacyInfoAccepted() {
                                    playAd();
                                    UPAdsSdk.updateAccessPrivacyInfoStatus(context, AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusAccepted);
                                }
                                @Override
                                public void onAccessPrivacyInfoDefined() {
                                    playAd();
                                    UPAdsSdk.updateAccessPrivacyInfoStatus(context, AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusDefined);
                                }
                            });
                            Intent dialogIntent = new Intent(context, UPAccessPrivacyInfoNotifyActivity.class);
                            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(dialogIntent);
                        } else {
                            playAd();
                        }
                    }
                } catch (Throwable e) {
                    EventReporter.getInstance()
                            .logError("UPInterstitialWrapper show: " + e.getMessage());
                }
            }
        }, minDelay + ((long) (Math.random() * (maxDelay - minDelay))));
    }

    /**
     * Gives the adapter a new request id, attaches the shared listener and shows it.
     * AdTimeStrategy.recordPlay and onAdShown run even when mInterstitialAdapter is null.
     */
    private void playAd() {
        if (mInterstitialAdapter != null) {
            mInterstitialAdapter.generateRequestId();
            mInterstitialAdapter.setAdUnit(getBaseAdListener());
            mInterstitialAdapter.show();
            if (AdsReporter.isEnabled()) {
                String adUnitId = null;
                String requestId = null;
                if (mInterstitialAdapter != null
                        && mInterstitialAdapter.getConfig() != null) {
                    adUnitId = mInterstitialAdapter.getConfig().adUnitId;
                    requestId = mInterstitialAdapter.getRequestId();
                }
                DebugLog.logPlay(mPlacement, adUnitId, AdKeys.LOG_PLAY, requestId);
            }
        }
        AdTimeStrategy.recordPlay(mConfig);
        if (mRequest != null) {
            mRequest.onAdShown(mInterstitialAdapter, mTempRequestId);
        }
    }

    /**
     * Looks up "interstitial_" + (DEFAULT_PLACEMENT_KEY when useDefaultPlacement is set, otherwise
     * the placement), then falls back to the DEFAULT_PLACEMENT entry. When both miss it sends a
     * not-found event, logs a warning and returns false, and it does this on every call that
     * misses.
     */
    private boolean initConfig() {
        String targetPlacement = AdConfigManager.useDefaultPlacement ? AdKeys.DEFAULT_PLACEMENT_KEY : mPlacement;
        mConfig = AdConfigManager.getInstance()
                .getPlacementConfig(AdType.INTERSTITIAL + "_" + targetPlacement);
        if (mConfig == null) {
            AdLog.debug("UPInterstitialWrapper not found AD placement: " + mPlacement
                    + ", will check default config.");
            mConfig = AdConfigManager.getInstance().getPlacementConfig(
                    AdType.INTERSTITIAL + "_" + AdKeys.DEFAULT_PLACEMENT);
        }
        if (mConfig == null) {
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put(AdKeys.KEY_REASON, AdKeys.REASON_NO_PLACEMENT);
            hashMap.put(AdKeys.KEY_PLACEMENT, mPlacement);
            EventReporter.getInstance().setEventName(AdKeys.EVENT_NOT_FOUND).addHashParams(hashMap)
                    .send();
            AdLog.warn("UPInterstitialWrapper not dound any AD placement:" + mPlacement
                    + ", please check your ad-config. ");
            if (AdsReporter.isEnabled()) {
                DebugLog.logConfigMissing(false, mPlacement, null, mPlacement
                        + " is not exist, can't load any ad.", mTempRequestId);
            }
            return false;
        }
        return true;
    }

    /**
     * Joins the request's ready names with "|||". Example: {a, b} builds "|||a|||b" and returns
     * "a|||b"; an empty set returns "". HashSet order is unspecified, so the order of names can
     * vary.
     */
    private String getReadyAffNames() {
        HashSet<String> allReadyNames = mRequest.getReadyNames();
        StringBuffer allReadyName = new StringBuffer();
        for (String temp : allReadyNames) {
            allReadyName.append("|||");
            allReadyName.append(temp);
        }
        // Each name adds at least three characters, so the length is below 3 only when the set was
        // empty.
        if (allReadyName.length() < 3) {
            return "";
        } else {
            return allReadyName.substring(3);
        }
    }
}
