/*
 * Runs the SDK's interstitial, reward video, consent and loaded-ad paths with a launched
 * MainActivity. Results are read from what reached Unity, the ShadowLog entries, the dialogs the
 * SDK showed and the activities it started. setUp starts the backend, sets the clock and resets
 * the SDK singletons and the static play counts. Each test then calls start() with an edit to the
 * config text before doing anything else. The looper clock is moved with idleFor or
 * ShadowSystemClock, and waitFor polls at STEP.
 */
package com.up.ads.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testenv.SdkTestEnv.resetSdk;
import static testenv.SdkTestEnv.startBackend;
import static testenv.SdkTestEnv.stopBackend;
import static testenv.SdkTestEnv.waitFor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;

import backend.BackendServer;

import com.android.vending.billing.PlayStoreBilling;
import com.teldavik.MainActivity;
import com.up.ads.UPInterstitialAd;
import com.up.ads.UPRewardVideoAd;
import com.up.ads.adapter.BaseAdAdapter;
import com.up.ads.adapter.unit.AdType;
import com.up.ads.core.config.AdConfigManager;
import com.up.ads.core.config.AdTimeStrategy;
import com.up.ads.loader.LoadManager;
import com.up.ads.uff3f.advertising.ConfigStore;
import com.up.ads.uff3f.decode.CharsetConfig;
import com.up.ads.wrapper.activity.UPAccessPrivacyInfoNotifyActivity;
import com.up.ads.wrapper.activity.UPInterstitialDialogActivity;
import com.up.ads.wrapper.interstitial.UPInterstitialAdListener;
import com.up.ads.wrapper.interstitial.UPInterstitialLoadCallback;
import com.up.ads.wrapper.video.UPRewardVideoAdListener;
import com.up.ads.wrapper.video.UPRewardVideoLoadCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import start.AppStart;

/**
 * The full-screen ad jobs: Unity's calls go through PolyProxy with MainActivity running. The SDK
 * is instrumented so that its clock is the looper's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.up.ads")
public class FullScreenAdsTest {
    /**
     * The polling step passed to waitFor for conditions that depend on the looper clock moving on.
     */
    private static final Duration STEP = Duration.ofMillis(100);
    private BackendServer backend;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        backend = startBackend();
        // The SDK reads the looper's clock (instrumented); let it start at today's date.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // The managers and the reward video singleton are reset so loaded ads and listeners from
        // another test don't carry over.
        resetSdk(LoadManager.class, InterstitialAdManager.class, RewardVideoManager.class, UPRewardVideoAd.class);
        // AdTimeStrategy keeps its play records in a static map, which outlives each test, so it
        // is emptied by reflection.
        Field plays = AdTimeStrategy.class.getDeclaredField("plays");
        plays.setAccessible(true);
        ((Map<?, ?>) plays.get(null)).clear();
    }

    @After
    public void tearDown() {
        stopBackend(backend);
    }

    /** Starts the game and the SDK; config edits the backend's ad config. */
    private void start(UnaryOperator<String> config) throws Exception {
        // The file is read afresh each time and edited as raw text, so a replacement only applies
        // if its target appears verbatim in the file; otherwise the config goes out unchanged.
        String json = new String(Files.readAllBytes(new java.io.File(BackendServer.FILES, "ads_config.json").toPath()));
        backend.route("/ads/config", r -> config.apply(json));
        activity = AppStart.launch(new PlayStoreBilling(RuntimeEnvironment.getApplication())).get();
        PolyProxy.iniSDK("GameObj", "OnAdEvent");
        // The SDK is ready once the default interstitial placement's config is parsed; clearing
        // the log after that leaves only the test's own messages.
        waitFor(STEP, () -> AdConfigManager.getInstance().getPlacementConfig(AdType.INTERSTITIAL + "_default") != null);
        ShadowLog.clear();
    }

    @Test
    public void interstitialFromUnity() throws Exception {
        start(c -> c);
        waitFor(STEP, () -> PolyProxy.isInterstitialReady("level_end"));
        PolyProxy.showInterstitial("level_end");
        // Nothing reaches Unity at the moment of the show call; the ad dialog and its events come
        // once the looper has run for 300 ms.
        assertTrue(unity().isEmpty());
        idleFor(300);
        ViewGroup ad = shownAd();
        // In the shown ad, child 0 is clicked to register a click and child 1 to close it.
        ad.getChildAt(0).performClick();
        ad.getChildAt(1).performClick();
        idleFor(0);
        assertEquals(List.of("interstitial_didshow", "interstitial_didclick", "interstitial_didclose"), events("level_end"));
        // Under the file's config, closing starts no UPInterstitialDialogActivity; compare
        // removeAdsMessageOnceADay, where removeMsg is on.
        assertNull(started(UPInterstitialDialogActivity.class));

        // These report calls reach the AdsSdk_debug log in the form "<action> [placement] [null]
        // network (null)".
        PolyProxy.reportILShowDid("level_end", "admob");
        PolyProxy.reportILClick("level_end", "admob");
        PolyProxy.reportILClose("level_end", "admob");
        List<String> logs = logs("AdsSdk_debug");
        assertTrue(logs.toString(), logs.containsAll(List.of("show [level_end] [null] admob (null)",
                "click [level_end] [null] admob (null)", "close [level_end] [null] admob (null)")));
    }

    @Test
    public void rewardVideoFromUnity() throws Exception {
        // unity is shown first, then admob, a network that reports its own reward.
        start(c -> c.replace("\"weight\"}", "\"order\"}").replace("\"vungle\", \"unitId\": \"REWARD-01\"", "\"admob\", \"unitId\": \"r1\""));
        // The config's boot-time load, which comes before the A/B request, is over: it would
        // reload unity between the shows below.
        waitFor(() -> requests("/abtest/config") > 0);
        idleFor(30000); // past the prepare window, in which every ready check loads again
        PolyProxy.setRewardVideoLoadCallback();
        waitFor(STEP, () -> events("").contains("reward_didloadsuccess"));
        assertTrue(PolyProxy.isRewardReady());
        // unity: the watched seconds decide; a second show within 15 s is ignored.
        PolyProxy.showRewardVideo("a");
        // The second show comes within 15 s of the first, so events("a") still holds just one
        // open, reward and close.
        PolyProxy.showRewardVideo("a");
        watch("a", 5000);
        assertEquals(unity().toString(), List.of("reward_didopen", "reward_didgivenreward", "reward_didclose"), events("a"));
        // admob rewards however short the watch.
        PolyProxy.showRewardVideo("b");
        // The AdMob ad rewards after only 1 s, since it reports the reward itself.
        watch("b", 1000);
        assertEquals(List.of("reward_didopen", "reward_didgivenreward", "reward_didclose"), events("b"));
        // unity again, watched too short.
        waitFor(STEP, PolyProxy::isRewardReady);
        PolyProxy.showRewardVideo("c");
        watch("c", 4000);
        // Unity's ad watched 4 s is abandoned, whereas at 5 s it was rewarded, and the watched
        // seconds appear in the message.
        assertEquals(List.of("reward_didopen", "reward_didabandonreward", "reward_didclose"), events("c"));
        assertTrue(unity().toString(), unity().stream().anyMatch(m -> m.contains("Video watched time too short, videoTime : 4")));
    }

    @Test
    public void rewardVideoWithoutAffInfoIsDecidedByWatchTime() throws Exception {
        start(c -> c);
        idleFor(30000);
        PolyProxy.setRewardVideoLoadCallback();
        waitFor(STEP, () -> events("").contains("reward_didloadsuccess"));
        // Adapters that give no AffInfo.
        for (BaseAdAdapter adapter : LoadManager.getInstance().getLoadedAds().values()) adapter.setConfig(null);
        PolyProxy.showRewardVideo("a");
        watch("a", 5000);
        assertEquals(List.of("reward_didopen", "reward_didgivenreward", "reward_didclose"), events("a"));
    }

    @Test
    public void appApi() throws Exception {
        // The added "nofill" placement has no units, so its load can only fail.
        start(c -> c.replace("\"placements\": [", "\"placements\": [{\"type\": \"INTERSTITIAL\", \"placement\": \"nofill\"},"));
        // A null activity or context is refused with IllegalArgumentException on both public entry
        // points.
        assertThrows(IllegalArgumentException.class, () -> new UPInterstitialAd(null, "pause"));
        assertThrows(IllegalArgumentException.class, () -> UPRewardVideoAd.getInstance(null));
        List<String> heard = new ArrayList<>();
        UPInterstitialLoadCallback loaded = new UPInterstitialLoadCallback() {
            @Override
            public void onLoadSuccessed(String placement) {
                heard.add("loaded " + placement);
            }

            @Override
            public void onLoadFailed(String placement) {
                heard.add("failed " + placement);
            }
        };
        UPInterstitialAd ad = new UPInterstitialAd(activity, "pause");
        ad.load(loaded);
        new UPInterstitialAd(activity, "nofill").load(loaded);
        // 65 s of looper time lets both loads answer: "pause" succeeds and "nofill" fails.
        idleFor(65000);
        assertEquals(List.of("loaded pause", "failed nofill"), heard);

        heard.clear();
        ad.setUpInterstitialAdListener(new UPInterstitialAdListener() {
            @Override
            public void onDisplayed() {
                heard.add("displayed");
            }

            @Override
            public void onClicked() {
                heard.add("clicked");
            }

            @Override
            public void onClosed() {
                heard.add("closed");
            }
        });
        ad.show();
        idleFor(300);
        shownAd().getChildAt(0).performClick();
        // destroy() while the ad is shown yields the closed callback once queued tasks run.
        ad.destroy();
        idleFor(0);
        assertEquals(List.of("displayed", "clicked", "closed"), heard);

        heard.clear();
        UPRewardVideoAd video = UPRewardVideoAd.getInstance(activity);
        // getInstance returns the same object for the same activity.
        assertSame(video, UPRewardVideoAd.getInstance(activity));
        video.load(new UPRewardVideoLoadCallback() {
            @Override
            public void onLoadSuccessed() {
                heard.add("loaded");
            }

            @Override
            public void onLoadFailed() {
                heard.add("failed");
            }
        });
        waitFor(STEP, () -> heard.contains("loaded"));
        video.setUpVideoAdListener(new UPRewardVideoAdListener() {
            @Override
            public void onVideoAdDisplayed() {
                heard.add("displayed");
            }

            @Override
            public void onVideoAdClicked() {
                heard.add("clicked");
            }

            @Override
            public void onVideoAdReward() {
                heard.add("reward");
            }

            @Override
            public void onVideoAdDontReward(String reason) {
                heard.add("no reward");
            }

            @Override
            public void onVideoAdClosed() {
                heard.add("closed");
            }
        });
        video.show("menu");
        waitFor(STEP, () -> heard.contains("displayed"));
        idleFor(5000);
        shownAd().getChildAt(0).performClick();
        video.destroy();
        waitFor(STEP, () -> heard.contains("closed"));
        // Watching 5 s, then clicking and destroying, gives a reward before the close.
        assertEquals(List.of("loaded", "displayed", "clicked", "reward", "closed"), heard);
    }

    @Test
    public void consent() throws Exception {
        start(c -> c);
        // With no answer given, the status is 0; a notify then starts the consent screen, and a
        // refusal sets 2 and sends "define_access_privacy_information".
        assertEquals(0, PolyProxy.getAccessPrivacyInfoStatus());
        PolyProxy.notifyAccessPrivacyInfoStatus("GameObj", "OnAdEvent");
        answerConsent(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(List.of("define_access_privacy_information"), events(""));
        assertEquals(2, PolyProxy.getAccessPrivacyInfoStatus());

        // Known statuses answer at once.
        PolyProxy.updateAccessPrivacyInfoStatus(1);
        assertEquals(1, PolyProxy.getAccessPrivacyInfoStatus());
        PolyProxy.notifyAccessPrivacyInfoStatus("GameObj", "OnAdEvent");
        assertEquals("accepte_access_privacy_information", events("").get(1));
        assertNull(started(UPAccessPrivacyInfoNotifyActivity.class));
        // A value outside the known statuses reads back as 0.
        PolyProxy.updateAccessPrivacyInfoStatus(5);
        assertEquals(0, PolyProxy.getAccessPrivacyInfoStatus());

        // While the backend asks for consent, an ad asks first and shows after the answer.
        ConfigStore.putBoolean(activity, CharsetConfig.validatedKey, true);
        // The show waits on the consent answer: no event is sent before it, and
        // "interstitial_didshow" follows the positive answer, setting status 1.
        waitFor(STEP, () -> PolyProxy.isInterstitialReady("pause"));
        PolyProxy.showInterstitial("pause");
        idleFor(300);
        assertTrue(events("pause").isEmpty());
        answerConsent(AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("interstitial_didshow"), events("pause"));
        assertEquals(1, PolyProxy.getAccessPrivacyInfoStatus());
        // The reward video likewise, with one consent screen.
        PolyProxy.updateAccessPrivacyInfoStatus(0);
        waitFor(STEP, PolyProxy::isRewardReady);
        PolyProxy.showRewardVideo("shop");
        answerConsent(AlertDialog.BUTTON_NEGATIVE);
        waitFor(STEP, () -> events("shop").contains("reward_didopen"));
        assertNull(started(UPAccessPrivacyInfoNotifyActivity.class));
        assertEquals(2, PolyProxy.getAccessPrivacyInfoStatus());
    }

    /** Opens the consent screen the SDK started and presses one of its buttons. */
    private static void answerConsent(int button) throws Exception {
        // A one-element array lets the lambda keep the intent once found, since started() consumes
        // intents and a later poll would miss it.
        Intent[] intent = new Intent[1];
        waitFor(STEP, () -> intent[0] != null || (intent[0] = started(UPAccessPrivacyInfoNotifyActivity.class)) != null);
        // The consent activity is built from the SDK's own intent, and its dialog is then the
        // latest one shown.
        Robolectric.buildActivity(UPAccessPrivacyInfoNotifyActivity.class, intent[0]).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idleFor(0);
    }

    @Test
    public void removeAdsMessageOnceADay() throws Exception {
        start(c -> c.replace("\"removeMsg\": false", "\"removeMsg\": true"));
        // Across two days of two shows each, only the first close of each day starts
        // UPInterstitialDialogActivity; advancing the clock by a day opens a new day.
        for (int day = 0; day < 2; day++) {
            for (int show = 0; show < 2; show++) {
                waitFor(STEP, () -> PolyProxy.isInterstitialReady("pause"));
                PolyProxy.showInterstitial("pause");
                idleFor(300);
                shownAd().getChildAt(1).performClick();
                idleFor(0);
                assertEquals(day + " " + show, show == 0, started(UPInterstitialDialogActivity.class) != null);
            }
            ShadowSystemClock.advanceBy(Duration.ofDays(1));
        }
    }

    @Test
    public void focusAndManualLoadReachTheManagers() throws Exception {
        start(c -> c);
        // Without focus, the ad loads and is ready, but its load event to Unity is held back.
        PolyProxy.onApplicationFocus(false);
        PolyProxy.setInterstitialCallbackAt("pause");
        idleFor(5000);
        assertTrue(PolyProxy.isInterstitialReady("pause"));
        assertTrue(events("pause").isEmpty());
        // Regaining focus delivers what was held back and, once it is stale, fetches the config.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(31));
        long configs = requests("/ads/config");
        PolyProxy.onApplicationFocus(true);
        assertEquals(List.of("interstitial_didloadsuccess"), events("pause"));
        waitFor(STEP, () -> requests("/ads/config") == configs + 1);

        // With the loaded ads cleared, a manual load must refill them under "network_unitId" keys.
        LoadManager.getInstance().getLoadedAds().clear();
        PolyProxy.loadAnroidAdsByManual();
        waitFor(STEP, () -> LoadManager.getInstance().getLoadedAds().keySet().containsAll(
                List.of("admob_ca-app-pub-0000/1111", "facebook_fb_1111_2222", "unity_rewardedVideo")));
    }

    @Test
    public void loadedAdsValidityAndPruning() throws Exception {
        // The Facebook unit is disabled, so its loaded entry counts as unused.
        start(c -> c.replace("\"facebook\", \"adId\": \"fb_1111_2222\",", "\"facebook\", \"adId\": \"fb_1111_2222\", \"enabled\": false,"));
        waitFor(STEP, () -> PolyProxy.isInterstitialReady("pause"));
        LoadManager manager = LoadManager.getInstance();
        String key = "admob_ca-app-pub-0000/1111";
        BaseAdAdapter adapter = manager.getLoadedAd(key);
        // Readiness follows the valid flag set on the loaded admob entry.
        manager.setAdValid(key, false);
        assertFalse(PolyProxy.isInterstitialReady("pause"));
        manager.setAdValid(key, true);
        assertTrue(PolyProxy.isInterstitialReady("pause"));

        // A ready ad stays, one no longer ready goes.
        manager.removeInvalid(key);
        assertSame(adapter, manager.getLoadedAd(key));
        // Once destroyed the adapter is no longer ready, so removeInvalid drops it.
        adapter.destroy();
        manager.removeInvalid(key);
        assertNull(manager.getLoadedAd(key));

        // Only the disabled units' entries are dropped.
        manager.getLoadedAds().put(key, adapter);
        manager.getLoadedAds().put("facebook_fb_1111_2222", adapter);
        manager.removeUnusedAdapters();
        // Only the two keys put back are compared, since other units' entries may also be in the
        // map.
        assertEquals(Set.of(key), manager.getLoadedAds().keySet().stream()
                .filter(k -> k.startsWith("admob_ca") || k.startsWith("facebook")).collect(Collectors.toSet()));
    }

    private long requests(String path) {
        // Counts the backend requests received for this path so far.
        return backend.received.stream().filter(r -> r.path.equals(path)).count();
    }

    /** The next activity the app started of this class, null if none. */
    private static Intent started(Class<?> cls) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // getNextStartedActivity removes each intent it returns, so intents of other classes
        // skipped here are lost, and later calls see only activities started afterwards.
        for (Intent i = app.getNextStartedActivity(); i != null; i = app.getNextStartedActivity()) {
            if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        return null;
    }

    /** Waits for the reward video shown for mode, watches it for ms and closes it. */
    private static void watch(String mode, long ms) throws Exception {
        // Waits for the open event, lets the looper run for ms, then closes the ad with child 1
        // and waits for the close event.
        waitFor(STEP, () -> events(mode).contains("reward_didopen"));
        idleFor(ms);
        shownAd().getChildAt(1).performClick();
        waitFor(STEP, () -> events(mode).contains("reward_didclose"));
    }

    private static ViewGroup shownAd() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        // The shown ad must be in a dialog that is still showing; the ad's layout is the first
        // child of the content view.
        return (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** What Unity received through UnitySendMessage. */
    private static List<String> unity() {
        return logs("Unity").stream().filter(m -> m.startsWith("UnitySendMessage GameObj.OnAdEvent("))
                .collect(Collectors.toList());
    }

    /** The events Unity received with this message. */
    private static List<String> events(String message) {
        // Matches the "message" field exactly, so "" selects messages with an empty message, and
        // the regex pulls out each one's "event" value.
        return unity().stream().filter(m -> m.contains("\"message\":\"" + message + "\""))
                .map(m -> m.replaceAll(".*\"event\":\"([^\"]*)\".*", "$1")).collect(Collectors.toList());
    }

    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    private static void idleFor(long ms) {
        // Advances the looper clock by ms, running tasks as they fall due; with 0 it runs only
        // what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
