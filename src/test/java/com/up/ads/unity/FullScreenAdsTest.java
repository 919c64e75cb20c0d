package com.up.ads.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;

import backend.BackendServer;

import com.android.vending.billing.PlayStoreBilling;
import com.teldavik.MainActivity;
import com.up.ads.UPAdsSdk;
import com.up.ads.UPRewardVideoAd;
import com.up.ads.abtest.CountryCodeHelper;
import com.up.ads.adapter.unit.AdType;
import com.up.ads.core.config.AdConfigManager;
import com.up.ads.loader.LoadManager;
import com.up.ads.wrapper.activity.UPAccessPrivacyInfoNotifyActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import start.AppStart;

/** The full-screen ad jobs: Unity's calls go through PolyProxy with MainActivity running. */
@RunWith(RobolectricTestRunner.class)
public class FullScreenAdsTest {
    private BackendServer backend;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        backend = BackendServer.start();
        System.setProperty(CountryCodeHelper.API_PROPERTY, backend.url());
        // No Play services here: the advertising-id service cannot be bound.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // Statics outlive a test in Robolectric's sandbox: start each test unbound.
        BaseProxy.sActivity = null;
        setStatic(UPAdsSdk.class, "sInitTimestamp", 0L);
        setStatic(UPAdsSdk.class, "sContext", null);
        setStatic(UPAdsSdk.class, "mActivity", null);
        setStatic(PolyProxy.class, "sUnitySendMessageMethod", null);
        for (Class<?> c : new Class<?>[]{AdConfigManager.class, LoadManager.class}) {
            setStatic(c, "instance", null);
        }
        for (Class<?> c : new Class<?>[]{InterstitialAdManager.class, RewardVideoManager.class, UPRewardVideoAd.class}) {
            setStatic(c, "sInstance", null);
        }
    }

    @After
    public void tearDown() {
        backend.stop();
        System.clearProperty(CountryCodeHelper.API_PROPERTY);
    }

    /** Starts the game and the SDK; config edits the backend's ad config. */
    private void start(UnaryOperator<String> config) throws Exception {
        String json = new String(Files.readAllBytes(new java.io.File(BackendServer.FILES, "ads_config.json").toPath()));
        backend.route("/ads/config", r -> config.apply(json));
        activity = AppStart.launch(new PlayStoreBilling(RuntimeEnvironment.getApplication())).get();
        PolyProxy.iniSDK("GameObj", "OnAdEvent");
        waitFor(() -> AdConfigManager.getInstance().getPlacementConfig(AdType.INTERSTITIAL + "_default") != null);
        ShadowLog.clear();
    }

    @Test
    public void interstitialFromUnity() throws Exception {
        start(c -> c);
        waitFor(() -> PolyProxy.isInterstitialReady("level_end"));
        PolyProxy.showInterstitial("level_end");
        assertTrue(unity().isEmpty());
        idleFor(300);
        ViewGroup ad = shownAd();
        ad.getChildAt(0).performClick();
        ad.getChildAt(1).performClick();
        idleFor(0);
        assertEquals(List.of("interstitial_didshow", "interstitial_didclick", "interstitial_didclose"), events("level_end"));

        PolyProxy.reportILShowDid("level_end", "admob");
        PolyProxy.reportILClick("level_end", "admob");
        PolyProxy.reportILClose("level_end", "admob");
        List<String> logs = logs("AdsSdk_debug");
        assertTrue(logs.toString(), logs.containsAll(List.of("show [level_end] [null] admob (null)",
                "click [level_end] [null] admob (null)", "close [level_end] [null] admob (null)")));
    }

    private static ViewGroup shownAd() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        return (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** What Unity received through UnitySendMessage. */
    private static List<String> unity() {
        return logs("Unity").stream().filter(m -> m.startsWith("UnitySendMessage GameObj.OnAdEvent("))
                .collect(Collectors.toList());
    }

    /** The events Unity received with this message. */
    private static List<String> events(String message) {
        return unity().stream().filter(m -> m.contains("\"message\":\"" + message + "\""))
                .map(m -> m.replaceAll(".*\"event\":\"([^\"]*)\".*", "$1")).collect(Collectors.toList());
    }

    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 250 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("condition not met in 5 s", condition.call());
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
