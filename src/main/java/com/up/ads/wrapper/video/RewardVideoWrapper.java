/*
 * Wraps one rewarded-video placement: it reads the placement config, asks an ad request object for
 * a ready network adapter, shows it, and turns the adapter's callbacks into reward, close and
 * click calls for the app listener plus analytics events. isReady is the hub of the class. load
 * polls it, and show calls it again on a scheduled task, so mConfig, mRequest and
 * mRewardVideoAdapter are fresh before playAd runs. show writes mTempAffInfo, mTempRequestId and
 * mCpPlacement, and the shared adapter listener reads them later, so reports from callbacks
 * describe the most recent show. A 15-second guard drops repeated show calls while one is pending.
 */
package com.up.ads.wrapper.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.up.ads.UPAdsSdk;
import com.up.ads.core.request.AdRequest2;
import com.up.ads.core.request.AdRequestFactory;
import com.up.ads.core.config.PlacementConfig;
import com.up.ads.core.config.AdConfigManager;
import com.up.ads.core.config.AdConfigRegistry;
import com.up.ads.core.config.AdShowConfig;
import com.up.ads.core.config.AdTimeStrategy;
import com.up.ads.adapter.AdAdapterListener;
import com.up.ads.adapter.BaseAdAdapter;
import com.up.ads.adapter.unit.AdNetwork;
import com.up.ads.adapter.unit.AdType;
import com.up.ads.adapter.unit.AffInfo;
import com.up.ads.report.AdsReporter;
import com.up.ads.report.DebugLog;
import com.up.ads.sampling.SessionManager;
import com.up.ads.strings.AdKeys;
import com.up.ads.tool.AccessPrivacyInfoManager;
import com.up.ads.tool.AdLog;
import com.up.ads.uff3f.advertising.EventReporter;
import com.up.ads.uff3f.advertising.TaskScheduler;
import com.up.ads.uff3f.decode.CharsetConfig;
import com.up.ads.wrapper.activity.UPAccessPrivacyInfoNotifyActivity;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONObject;

public class RewardVideoWrapper {

    /**
     * App-facing listener; may stay null, and every call site checks it before use.
     */
    private UPRewardVideoAdListener mAdListener;
    /**
     * Set by load and read by the polling handler, so a later load call replaces the callback that
     * an already running poll will notify.
     */
    protected UPRewardVideoLoadCallback mAdsCallback;
    /**
     * mPlacement is the test or default key chosen by initConfig; mCpPlacement is the caller's
     * placement name stored in show and used in reports and in the ABT config lookup.
     */
    private String mPlacement, mCpPlacement;
    /**
     * Snapshot of the chosen adapter's AffInfo, taken in show, with cpPlacement overwritten; when
     * it is null, the report maps in show and in the listener are not sent.
     */
    protected AffInfo mTempAffInfo;//推广信息
    private PlacementConfig mConfig;
    /**
     * Built once by getBaseAdListener and reused for every show, which is why its per-play flags
     * are reset in onAdOpened.
     */
    private AdAdapterListener mBaseAdListener;
    /**
     * Replaced on every isReady call and may be null when no adapter could be created.
     */
    private BaseAdAdapter mRewardVideoAdapter;
    /**
     * Non-null only while a load polling loop is pending; load uses it as a guard so a second call
     * does not start a second loop.
     */
    private Handler mHandler;
    private AdRequest2<BaseAdAdapter> mRequest;

    /**
     * Pending-show flag and its start time, set in show and cleared in onAdOpened or in the
     * show-skipped path.
     */
    private boolean mWaitingShown;
    private long mLastShowClickTime;
    private String mTempRequestId;
    /**
     * Armed in playAd and cleared by the first onAdOpened, so the opened event is reported at most
     * once per play.
     */
    private boolean mLogShowOk;
    /**
     * Time of the last reported true and false isReady results, used by logIsReadyResult to
     * throttle each outcome separately.
     */
    private long mReadyTrueMills, mReadyFalseMills;

    /**
     * A null activity throws IllegalArgumentException; otherwise the activity is not kept. Config
     * errors are logged rather than rethrown, leaving mRequest null until isReady builds one.
     */
    protected RewardVideoWrapper(Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("activity is null");
        }
        try {
            // Always looks up the default placement here; initConfig chooses between test and
            // default on later calls.
            mConfig = AdConfigManager.getInstance().getPlacementConfig(AdType.REWARDVIDEO + "_" + AdKeys.DEFAULT_PLACEMENT);
            if (mConfig != null) mRequest = AdRequestFactory.create(mConfig);
        } catch (Throwable t) {
            EventReporter.getInstance().logError("UPRewardVideoWrapper construct: " + t.getMessage());
        }
    }

    /**
     * Chooses the test or default placement from the static test flag and stores both the key and
     * its config. It runs at the start of isReady and show, so both see the current config. When
     * the config is missing it reports an event and returns false.
     */
    private boolean initConfig() {
        if (AdConfigManager.testMode) {
            mConfig = AdConfigManager.getInstance().getPlacementConfig(AdType.REWARDVIDEO + "_" + AdKeys.TEST_PLACEMENT);
            mPlacement = AdKeys.TEST_PLACEMENT;
        } else {
            mConfig = AdConfigManager.getInstance().getPlacementConfig(AdType.REWARDVIDEO + "_" + AdKeys.DEFAULT_PLACEMENT);
            mPlacement = AdKeys.DEFAULT_PLACEMENT;
        }
        if (mConfig == null) {
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put(AdKeys.KEY_ERROR, AdKeys.VALUE_CONFIG_MISSING);
            hashMap.put(AdKeys.KEY_PLACEMENT, mPlacement);
            EventReporter.getInstance()
                    .setEventName(AdKeys.EVENT_CONFIG_MISSING)
                    .addHashParams(hashMap)
                    .report();
            // The debug log entry is written only when the debug reporter is enabled; the event
            // report above is sent either way.
            if (AdsReporter.isEnabled()) {
                DebugLog.logConfigMissing(true, mPlacement, null, mPlacement + " is not exist, can't load any ad.", mTempRequestId);
            }
            return false;
        }
        return true;
    }

    public void setUpVideoAdListener(UPRewardVideoAdListener adListener) {
        mAdListener = adListener;
    }

    public boolean isReady() {
        // The automatic check: it applies the time strategy, may send an is-ready report, and
        // counts usage.
        return isReady(false, true);
    }

    /**
     * manualCall=true skips AdTimeStrategy and suppresses debug logging. useCount is passed
     * through to createAdapter. Each call re-reads config, rebuilds mRequest and replaces
     * mRewardVideoAdapter, and show relies on this refresh.
     */
    public boolean isReady(boolean manualCall, boolean useCount) {
        try {
            Context context = UPAdsSdk.getContext();
            String reason;
            if (initConfig()) {
                // Returning true here means show will later take the show-skipped path, which pays
                // the reward without playing anything.
                if (!mConfig.isShowAd()) {
                    //配置不展示广告时视为已就绪
                    logIsReadyResult(manualCall, true, "config show_ad is false");
                    return true;
                }
                // A new request is built from the current config on every call, and the previous
                // request object is dropped.
                mRequest = AdRequestFactory.create(mConfig);
                long delay = AdConfigRegistry.getInstance().getPrepareDelay(AdType.REWARDVIDEO);
                long distance = System.currentTimeMillis() - UPAdsSdk.getInitTimestamp();
                // Loads only while still inside the prepare delay after SDK init. For example,
                // with a 10000 ms delay, a call 4000 ms after init triggers loadAd, and a call at
                // 12000 ms does not.
                if (distance < delay) {
                    //未到初始化时间
                    mRequest.loadAd(context);
                }
                AdShowConfig config = mConfig.getShowConfig();
                //trigger触发
                if (config == null || (System.currentTimeMillis() - UPAdsSdk.getInitTimestamp() >= config.getTimeThreshold())) {
                    String showStrategy = null;
                    if (config != null) {
                        showStrategy = config.getStrategyName();
                    }
                    // showStrategy stays null when there is no show config; useCount is passed
                    // straight through.
                    mRewardVideoAdapter = mRequest.createAdapter(context, showStrategy, useCount);
                    // Ready requires all three checks: a non-null adapter, isValid and isReady.
                    boolean isReady = (mRewardVideoAdapter != null && mRewardVideoAdapter.isValid() && mRewardVideoAdapter.isReady());
                    if (!manualCall) {
                        isReady = isReady && AdTimeStrategy.isAllowedByTime(mConfig);
                    }
                    logIsReadyResult(manualCall, isReady, "load result");
                    return isReady;
                }
                reason = "trigger not time to show";
            } else {
                reason = "config init failed";
            }
            // Shared exit for the trigger-not-reached and missing-config cases; both report false.
            logIsReadyResult(manualCall, false, reason);
        } catch (Throwable t) {
            EventReporter.getInstance().logError("UPRewardVideoWrapper isReady: " + t.getMessage());
            logIsReadyResult(manualCall, false, "exception happened");
        }
        return false;
    }

    /**
     * A null callback makes load do nothing, not even a readiness check. If an ad is ready at
     * once, onLoadSuccessed runs on the calling thread; otherwise a main-looper handler polls.
     */
    public void load(UPRewardVideoLoadCallback callback) {
        mAdsCallback = callback;
        if (mAdsCallback != null) {
            // The first check counts usage; the polling checks below pass useCount false.
            if (isReady(true, true)) {
                if (mAdsCallback != null) {
                    mAdsCallback.onLoadSuccessed();
                }
            } else if (mHandler == null) {
                mHandler = new Handler(Looper.getMainLooper()) {
                    // Counter is per handler instance, so each new polling loop starts again from
                    // zero.
                    int retryCount = 0;

                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        // If a later load(null) cleared the callback, a ready result falls into
                        // the retry branch and polling continues until the retries run out.
                        if (isReady(true, false) && mAdsCallback != null) {
                            mAdsCallback.onLoadSuccessed();
                        } else {
                            // Checks run at 5, 10, … 65 s after load, 13 in all. A false result
                            // while retryCount is already 12 ends the loop with onLoadFailed.
                            if (retryCount < 12) { //超过1分钟，再没有，只能等到下次加载
                                retryCount++;
                                if (mHandler != null) {
                                    mHandler.sendEmptyMessageDelayed(0, 5000);
                                }
                                return;
                            } else {
                                if (mAdsCallback != null) {
                                    mAdsCallback.onLoadFailed();
                                }
                            }
                        }
                        // Reached only after success or final failure; the retry branch returns
                        // early, so the handler stays set while polling.
                        mHandler = null;
                    }
                };
                mHandler.sendEmptyMessageDelayed(0, 5000);
            }
        }
    }

    /**
     * 展示视频广告
     */
    public void show(final String cpPlacement) {
        // Missing config or an empty cpPlacement returns silently, with no listener callback.
        if (!initConfig()) {
            return;
        }
        if (TextUtils.isEmpty(cpPlacement)) {
            return;
        }
        // Example: a show at t=0 followed by one at t=8 s is dropped while the first is pending; a
        // show at t=16 s is accepted even if the first never opened.
        if (mWaitingShown && System.currentTimeMillis() - mLastShowClickTime < 15 * 1000) {
            return; //点击间隔小于15秒，直接忽略
        }
        mWaitingShown = true;
        mLastShowClickTime = System.currentTimeMillis();
        // The rest runs inside a Runnable passed to TaskScheduler.execute, so show returns before
        // readiness is rechecked or anything is reported.
        TaskScheduler.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    mCpPlacement = cpPlacement;
                    // The listener gets reward and then closed, with no ad played and an empty aff
                    // info in the report.
                    if (!mConfig.isShowAd()) { //如果配置不展示广告，则假装成功回调一遍
                        HashMap<String, String> hashMap = new HashMap<>();
                        hashMap.put(AdKeys.KEY_AFFINFO, "");
                        hashMap.put(AdKeys.KEY_PLACEMENT, mPlacement);
                        hashMap.put(AdKeys.KEY_CP_PLACEMENT, mCpPlacement);
                        hashMap.put(AdKeys.KEY_REQUEST_ID, mRewardVideoAdapter != null ? mRewardVideoAdapter.getRequestId() : null);
                        EventReporter.getInstance()
                                .setEventName(AdKeys.EVENT_SHOW_SKIPPED)
                                .addHashParams(hashMap)
                                .report();
                        if (mAdListener != null) {
                            mAdListener.onVideoAdReward();
                            mAdListener.onVideoAdClosed();
                        }
                        if (AdsReporter.isEnabled()) {
                            DebugLog.logReward(cpPlacement, getAffinfoJson(), AdKeys.STATE_SHOW_SKIPPED,
                                    mRewardVideoAdapter != null ? mRewardVideoAdapter.getRequestId() : null);
                        }
                        mWaitingShown = false;
                        return;
                    }
                    // A not-ready result returns with no listener callback and leaves
                    // mWaitingShown set, so shows within 15 s of this one are still dropped.
                    if (!isReady(true, false) || mRewardVideoAdapter == null) {
                        return;
                    }
                    // The request id and aff info are captured before playAd, which calls
                    // generateRequestId; later reports keep using this snapshot.
                    mTempRequestId = mRewardVideoAdapter.getRequestId();
                    mTempAffInfo = mRewardVideoAdapter.getConfig();
                    if (mTempAffInfo != null) {
                        mTempAffInfo.cpPlacement = mCpPlacement;
                    }
                    try {
                        // The show-info and priority reports each have their own try, so a failure
                        // in one neither skips the other nor blocks playback.
                        if (mTempAffInfo != null) { //开始展示广告，上报渠道和优先级
                            AdLog.log("视频广告展示,联盟：" + mTempAffInfo.network);
                            HashMap<String, String> hashMap = new HashMap<>();
                            if (mTempAffInfo != null && mTempAffInfo.affInfoString != null) {
                                hashMap.put(AdKeys.KEY_AFFINFO, URLEncoder.encode(mTempAffInfo.affInfoString, CharsetConfig.CHARSET));
                            }
                            hashMap.put(AdKeys.KEY_PLACEMENT, mPlacement);
                            hashMap.put(AdKeys.KEY_CP_PLACEMENT, mCpPlacement);
                            hashMap.put(AdKeys.KEY_REQUEST_ID, mTempRequestId);
                            hashMap.put(AdKeys.KEY_READY_AFFS, getReadyAffNames());
                            EventReporter.getInstance()
                                    .setEventName(AdKeys.EVENT_SHOW_INFO)
                                    .addHashParams(hashMap)
                                    .report();
                        }
                    } catch (Throwable ignored) {
                    }
                    try {
                        if (mTempAffInfo != null) {
                            HashMap<String, String> hashMap = new HashMap<>();
                            if (mTempAffInfo != null && mTempAffInfo.affInfoString != null) {
                                hashMap.put(AdKeys.KEY_AFFINFO, URLEncoder.encode(mTempAffInfo.affInfoString, CharsetConfig.CHARSET));
                            }
                            hashMap.put(AdKeys.KEY_PRIORITY, mRewardVideoAdapter.getPriority() + "");
                            hashMap.put(AdKeys.KEY_REQUEST_ID, mTempRequestId);
                            EventReporter.getInstance()
                                    .setEventName(AdKeys.EVENT_SHOW_PRIORITY)
                                    .addHashParams(hashMap)
                                    .report();
                        }
                    } catch (Throwable ignored) {
                    }
                    final Context context = UPAdsSdk.getContext();
                    // When privacy consent is needed, the callback is registered before the notify
                    // activity starts. Either consent callback plays the ad first and then stores
                    // the chosen status.
                    if (AccessPrivacyInfoManager.isPrivacyInfoNeedAsk(context)) {
                        UPAccessPrivacyInfoNotifyActivity.launch(new UPAdsSdk.UPAccessPrivacyInfoStatusCallBack() {
                            @Override
                            public void onAccessPrivacyInfoDefined() {
                                playAd();
                                UPAdsSdk.updateAccessPrivacyInfoStatus(context,
                                        AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusDefined);
                            }

                            @Override
                            public void onAccessPrivacyInfoAccepted() {
                                playAd();
                                UPAdsSdk.updateAccessPrivacyInfoStatus(context,
                                        AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusAccepted);
                            }
                        });
                        Intent intent = new Intent(context, UPAccessPrivacyInfoNotifyActivity.class);
                        // FLAG_ACTIVITY_NEW_TASK is required by Android when startActivity is
                        // called from a context that is not an Activity, as the SDK context may
                        // be.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    } else {
                        playAd();
                    }
                } catch (Throwable t) {
                    EventReporter.getInstance().logError("UPRewardVideoWrapper show: " + t.getMessage());
                }
            }
        });
    }

    /**
     * The shared listener is attached before show() so the open, click and close callbacks reach
     * this class. recordPlay and onAdShown run even when the adapter is null.
     */
    private void playAd() {
        if (mRewardVideoAdapter != null) {
            mRewardVideoAdapter.generateRequestId();
            mLogShowOk = true;
            mRewardVideoAdapter.setAdUnit(getBaseAdListener());
            mRewardVideoAdapter.show();
            if (AdsReporter.isEnabled()) {
                DebugLog.logPlay(mPlacement, getAffinfoJson(), AdKeys.STATE_PLAY, mTempRequestId);
            }
        }
        AdTimeStrategy.recordPlay(mConfig);
        if (mRequest != null) mRequest.onAdShown(mRewardVideoAdapter, mTempRequestId);
    }

    /**
     * Lazily creates the single listener, whose fields hold the state of the play in progress.
     */
    private AdAdapterListener getBaseAdListener() {
        if (mBaseAdListener == null) {
            mBaseAdListener = new AdAdapterListener() {
                private long openTime = 0;
                private boolean rewarded = false, abtEnabled = false, clicked = false;

                // True only when the ABT config string for mCpPlacement parses as JSON with the
                // enabled key equal to 1; an empty or malformed config gives false.
                private boolean isAbtEnabled() {
                    try {
                        String config = UPAdsSdk.getAbtConfigString(mCpPlacement);
                        if (!TextUtils.isEmpty(config)) {
                            JSONObject tempJson = new JSONObject(config);
                            if (tempJson.optInt(AdKeys.KEY_ABT_ENABLED) == 1) return true;
                        }
                    } catch (Throwable ignored) {
                    }
                    return false;
                }

                @Override
                public void onAdOpened() {
                    AdLog.info("UPRewardVideoWrapper onAdOpened");
                    // Per-play state is reset on open. abtEnabled is fixed here, so a config
                    // change during playback does not change the reward decision made at close.
                    openTime = System.currentTimeMillis();
                    rewarded = false;
                    abtEnabled = isAbtEnabled();
                    clicked = false;
                    if (mAdListener != null) {
                        mAdListener.onVideoAdDisplayed();
                    }
                    if (AdsReporter.isEnabled()) {
                        DebugLog.logOpened(mPlacement, getAffinfoJson(), AdKeys.STATE_OPENED, mTempRequestId);
                    }
                    try {
                        // The mLogShowOk check keeps a repeated open callback from the adapter
                        // from sending a second opened event for the same play.
                        if (mTempAffInfo != null && mLogShowOk) {
                            mLogShowOk = false;
                            HashMap<String, String> hashMap = new HashMap<>();
                            if (mTempAffInfo != null && mTempAffInfo.affInfoString != null) {
                                hashMap.put(AdKeys.KEY_AFFINFO, URLEncoder.encode(mTempAffInfo.affInfoString, CharsetConfig.CHARSET));
                            }
                            hashMap.put(AdKeys.KEY_PLACEMENT, mPlacement);
                            hashMap.put(AdKeys.KEY_CP_PLACEMENT, mCpPlacement);
                            hashMap.put(AdKeys.KEY_REQUEST_ID, mTempRequestId);
                            EventReporter.getInstance()
                                    .setEventName(AdKeys.EVENT_OPENED)
                                    .addHashParams(hashMap)
                                    .report();
                        }
                    } catch (Throwable t) {
                        EventReporter.getInstance().logError("UPRewardVideoWrapper onAdOpened: " + t.getMessage());
                    } finally {
                        // Clears the pending-show flag even when the report throws, so the next
                        // show is not dropped.
                        mWaitingShown = false;
                    }
                }

                @Override
                public void onAdRewarded() {
                    // Only records the network's reward callback; the decision is made in
                    // onAdClosed.
                    rewarded = true;
                }

                @Override
                public void onAdClicked() {
                    AdLog.info("UPRewardVideoWrapper onAdClicked");
                    clicked = true;
                    if (mAdListener != null) {
                        mAdListener.onVideoAdClicked();
                    }
                    // A click session is recorded only when aff reporting is enabled in the config
                    // manager.
                    if (AdConfigManager.getInstance().affReportEnabled && mTempAffInfo != null) {
                        SessionManager.getInstance().addSession(mTempAffInfo.getPlatformName(), mTempRequestId, mTempAffInfo.affInfoString);
                    }
                    if (AdsReporter.isEnabled()) {
                        DebugLog.logClicked(mPlacement, getAffinfoJson(), AdKeys.LABEL_LISTENER_CLICK + (mAdListener != null ? "YES" : "NO"), mTempRequestId);
                    }
                    try {
                        if (mTempAffInfo != null) {
                            HashMap<String, String> hashMap = new HashMap<>();
                            if (mTempAffInfo != null && mTempAffInfo.affInfoString != null) {
                                hashMap.put(AdKeys.KEY_AFFINFO, URLEncoder.encode(mTempAffInfo.affInfoString, CharsetConfig.CHARSET));
                            }
                            hashMap.put(AdKeys.KEY_PLACEMENT, mPlacement);
                            hashMap.put(AdKeys.KEY_CP_PLACEMENT, mCpPlacement);
                            hashMap.put(AdKeys.KEY_REQUEST_ID, mTempRequestId);
                            EventReporter.getInstance()
                                    .setEventName(AdKeys.EVENT_CLICKED)
                                    .addHashParams(hashMap)
                                    .report();
                        }
                    } catch (Throwable t) {
                        EventReporter.getInstance().logError(AdKeys.ERR_CLICK + t.getMessage());
                    }
                }

                @Override
                public void onAdClosed() {
                    AdLog.info("UPRewardVideoWrapper onAdClosed");
                    // The shown adapter is destroyed before any reload; a failure during destroy
                    // is ignored.
                    if (mRewardVideoAdapter != null) {
                        try {
                            mRewardVideoAdapter.destroy();
                        } catch (Throwable ignored) {
                        }
                    }
                    if (mRequest != null) {
                        final Context context = UPAdsSdk.getContext();
                        if (context != null) {
                            // Schedules a fresh load 60 s after close, using the context captured
                            // at close time.
                            TaskScheduler.schedule(new Runnable() {
                                @Override
                                public void run() {
                                    mRequest.loadAd(context);
                                }
                            }, 60 * 1000);
                        }
                    }
                    // The reward decision and the close reporting run in a separate task, after
                    // the adapter was destroyed above.
                    TaskScheduler.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                long videoTime = 0;
                                boolean shouldReward;
                                String network = mTempAffInfo == null ? null : mTempAffInfo.network;
                                if (abtEnabled) {
                                    // With ABT on, the reward depends only on a click during this
                                    // play; videoTime stays 0 and the watch-time rule is skipped.
                                    shouldReward = clicked;
                                } else {
                                    if (openTime > 0) {
                                        // Elapsed time is truncated to whole seconds. For example,
                                        // 29900 ms gives 29, so a minimum of 30 pays no reward.
                                        // Resetting openTime makes a close without a new open
                                        // count as 0 s.
                                        videoTime = (long) ((System.currentTimeMillis() - openTime) * 0.001);
                                        openTime = 0;
                                    }
                                    // For these networks the network's own reward callback
                                    // decides. For all other networks, and for an ad without
                                    // AffInfo or network name, the wrapper's own watch-time rule
                                    // decides.
                                    if (AdNetwork.ADMOB.getName().equals(network) ||
                                            AdNetwork.ADMOB_NEW.getName().equals(network) ||
                                            AdNetwork.MAIO.getName().equals(network) ||
                                            AdNetwork.NEND.getName().equals(network) ||
                                            AdNetwork.PLAYABLEADS.getName().equals(network) ||
                                            AdNetwork.PLAYABLEADS_INNER.getName().equals(network)) {//这几家sdk有自己的操作
                                        shouldReward = rewarded;
                                    } else { //统一时间
                                        AdLog.info("UPRewardVideoWrapper 观看时间：" + videoTime + ", 发奖励的最小观看时间：" + mConfig.getMinWatchTime());
                                        // Compares whole seconds with the configured minimum;
                                        // equal counts as enough.
                                        shouldReward = videoTime >= mConfig.getMinWatchTime();
                                    }
                                }
                                HashMap<String, String> hashMap;
                                // The app gets exactly one of reward or don't-reward and then
                                // closed, unless an exception ends the task first.
                                if (shouldReward) {
                                    if (mAdListener != null) {
                                        mAdListener.onVideoAdReward();
                                    }
                                    if (AdsReporter.isEnabled()) {
                                        DebugLog.logReward(mPlacement, getAffinfoJson(), AdKeys.LABEL_REWARD + (mAdListener != null ? "YES" : "NO"), mTempRequestId);
                                    }
                                    try {
                                        if (mTempAffInfo != null) {
                                            hashMap = new HashMap<>();
                                            if (mTempAffInfo != null && mTempAffInfo.affInfoString != null) {
                                                hashMap.put(AdKeys.KEY_AFFINFO, URLEncoder.encode(mTempAffInfo.affInfoString, CharsetConfig.CHARSET));
                                            }
                                            hashMap.put(AdKeys.KEY_PLACEMENT, mPlacement);
                                            hashMap.put(AdKeys.KEY_CP_PLACEMENT, mCpPlacement);
                                            hashMap.put(AdKeys.KEY_REQUEST_ID, mTempRequestId);
                                            EventReporter.getInstance()
                                                    .setEventName(AdKeys.EVENT_REWARD)
                                                    .addHashParams(hashMap)
                                                    .report();
                                        }
                                    } catch (Throwable ignored) {
                                    }
                                } else {
                                    AdLog.info("UPRewardVideoWrapper 不发奖励, 联盟：" + network);
                                    if (mAdListener != null) {
                                        mAdListener.onVideoAdDontReward("Video watched time too short, videoTime : " + videoTime);
                                    }
                                    if (AdsReporter.isEnabled()) {
                                        DebugLog.logNoReward(mPlacement, getAffinfoJson(), AdKeys.LABEL_WATCH_TIME + videoTime + ", limited time: " + mConfig.getMinWatchTime(), mTempRequestId);
                                    }
                                    try {
                                        if (mTempAffInfo != null) {
                                            hashMap = new HashMap<>();
                                            if (mTempAffInfo != null && mTempAffInfo.affInfoString != null) {
                                                hashMap.put(AdKeys.KEY_AFFINFO, URLEncoder.encode(mTempAffInfo.affInfoString, CharsetConfig.CHARSET));
                                            }
                                            hashMap.put(AdKeys.KEY_PLACEMENT, mPlacement);
                                            hashMap.put(AdKeys.KEY_CP_PLACEMENT, mCpPlacement);
                                            hashMap.put(AdKeys.KEY_REQUEST_ID, mRewardVideoAdapter.getRequestId());
                                            EventReporter.getInstance()
                                                    .setEventName(AdKeys.EVENT_NO_REWARD)
                                                    .addHashParams(hashMap)
                                                    .report();
                                        }
                                    } catch (Throwable ignored) {
                                    }
                                }
                                if (mAdListener != null) {
                                    mAdListener.onVideoAdClosed();
                                }
                                if (AdsReporter.isEnabled()) {
                                    DebugLog.logClosed(mPlacement, getAffinfoJson(), AdKeys.LABEL_CLOSED + (mAdListener != null ? "YES" : "NO"), mTempRequestId);
                                }
                                // Unlike the reward reports, this closed report has no inner try,
                                // so an encoding error goes to the outer catch after the listener
                                // was already notified.
                                if (mTempAffInfo != null) {
                                    hashMap = new HashMap<>();
                                    if (mTempAffInfo != null && mTempAffInfo.affInfoString != null) {
                                        hashMap.put(AdKeys.KEY_AFFINFO, URLEncoder.encode(mTempAffInfo.affInfoString, CharsetConfig.CHARSET));
                                    }
                                    hashMap.put(AdKeys.KEY_PLACEMENT, mPlacement);
                                    hashMap.put(AdKeys.KEY_CP_PLACEMENT, mCpPlacement);
                                    hashMap.put(AdKeys.KEY_REQUEST_ID, mTempRequestId);
                                    EventReporter.getInstance()
                                            .setEventName(AdKeys.EVENT_CLOSED)
                                            .addHashParams(hashMap)
                                            .report();
                                }
                            } catch (Throwable t) {
                                EventReporter.getInstance().logError("UPRewardVideoWrapper onAdClosed: " + t.getMessage());
                            }
                        }
                    });
                }
            };
        }
        return mBaseAdListener;
    }

    /**
     * Returns "" when there is no adapter or config, but returns null when the config's
     * affInfoString is null.
     */
    private String getAffinfoJson() {
        String result = "";
        if (mRewardVideoAdapter != null && mRewardVideoAdapter.getConfig() != null) {
            result = mRewardVideoAdapter.getConfig().affInfoString;
        }
        return result;
    }

    /**
     * Joins the ready names with "|||" and strips the leading separator. For example, {a, b} gives
     * "|||a|||b" and then "a|||b", and an empty set gives "". Order follows HashSet iteration,
     * which is not fixed.
     */
    private String getReadyAffNames() {
        HashSet<String> readyList = mRequest.getReadyNames();
        StringBuffer buffer = new StringBuffer();
        for (String item : readyList) {
            buffer.append("|||");
            buffer.append(item);
        }
        return buffer.length() < 3 ? "" : buffer.substring(3);
    }

    /**
     * These report methods pass straight to DebugLog without checking whether the reporter is
     * enabled, using the placement, aff info and request id from the most recent show.
     */
    public void reportRDRewardGiven(String type) {
        DebugLog.logRDRewardGiven(mCpPlacement, getAffinfoJson(), type, mTempRequestId);
    }

    public void reportRDRewardClick(String type) {
        DebugLog.logRDRewardClick(mCpPlacement, getAffinfoJson(), type, mTempRequestId);
    }

    public void reportRDRewardClose(String type) {
        DebugLog.logRDRewardClose(mCpPlacement, getAffinfoJson(), type, mTempRequestId);
    }

    public void reportRDRewardCancel(String type) {
        DebugLog.logRDRewardCancel(mCpPlacement, getAffinfoJson(), type, mTempRequestId);
    }

    public void reportPluginShow(String data) {
        DebugLog.logPluginShow(mCpPlacement, getAffinfoJson(), data, mTempRequestId);
    }

    public void reportPluginShowDid(String data) {
        DebugLog.logPluginShowDid(mCpPlacement, getAffinfoJson(), data, mTempRequestId);
    }

    /**
     * Runs only when preload or cache is enabled, and does nothing without a context or a request;
     * mRequest is the one from the constructor or from the last isReady.
     */
    protected void preloadAd() {
        if (AdConfigManager.getInstance().preloadEnabled || AdConfigManager.getInstance().cacheEnabled) {
            Context context = UPAdsSdk.getContext();
            if (context == null || mRequest == null) return;
            mRequest.preload(context);
        }
    }

    /**
     * Only automatic checks with logging on are reported. Each outcome is throttled to once per 3
     * s: false at 0 s is sent, false at 2 s is dropped, and true at 2.5 s is sent. The timestamp
     * is set before the report, so a failed report still counts toward the throttle.
     */
    private void logIsReadyResult(boolean manualCall, boolean isReady, String reason) {
        if (!manualCall && AdConfigRegistry.getInstance().isLogEnabled()) {
            if (!isReady && System.currentTimeMillis() - mReadyFalseMills < 3000) return;
            if (isReady && System.currentTimeMillis() - mReadyTrueMills < 3000) return;
            if (!isReady) mReadyFalseMills = System.currentTimeMillis();
            else mReadyTrueMills = System.currentTimeMillis();
            try {
                HashMap<String, String> params = new HashMap<>();
                params.put(AdKeys.KEY_READY, isReady ? "1" : "0");
                // Aff info and request id are added only to true results.
                if (isReady && mRewardVideoAdapter != null) {
                    if (mRewardVideoAdapter != null && mRewardVideoAdapter.getConfig() != null && mRewardVideoAdapter.getConfig().affInfoString != null) {
                        params.put(AdKeys.KEY_AFFINFO, URLEncoder.encode(mRewardVideoAdapter.getConfig().affInfoString, CharsetConfig.CHARSET));
                    }
                    params.put(AdKeys.KEY_REQUEST_ID, mRewardVideoAdapter.getRequestId());
                }
                params.put(CharsetConfig.REASON, reason);
                EventReporter.getInstance()
                        .setEventName(AdKeys.EVENT_IS_READY)
                        .addHashParams(params)
                        .report();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * 释放目前广告资源
     */
    public void destroy() {
        // Only the current adapter is destroyed; a pending load poll and any reload scheduled by
        // onAdClosed keep running.
        if (null != mRewardVideoAdapter) {
            mRewardVideoAdapter.destroy();
        }
    }
}
