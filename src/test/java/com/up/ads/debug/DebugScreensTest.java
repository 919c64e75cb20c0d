/*
 * Drives the SDK's interstitial and reward-video debug screens the way the Unity bridge opens
 * them. Each test starts the app and the SDK through startSdk, asks BaseProxy for a screen, and
 * open takes the intent MainActivity started and builds that activity under Robolectric. The
 * helpers then find rows in the screen's ad list by name (row, icon), tap refresh until a
 * background check settles (waitForIcon), play an ad through its dialog (play) and read the log
 * fragment's text (log). setUp gives each test a fresh stub backend and cleared SDK statics.
 * tearDown stops the backend and drops the cached APK class loader.
 */
package com.up.ads.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testenv.SdkTestEnv.getStatic;
import static testenv.SdkTestEnv.idle;
import static testenv.SdkTestEnv.resetSdk;
import static testenv.SdkTestEnv.setStatic;
import static testenv.SdkTestEnv.startBackend;
import static testenv.SdkTestEnv.stopBackend;
import static testenv.SdkTestEnv.waitFor;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import backend.BackendServer;

import com.sandbox.tankwar.R;
import com.android.vending.billing.PlayStoreBilling;
import com.up.ads.UPAdsSdk;
import com.up.ads.UPRewardVideoAd;
import com.up.ads.dexload.DexLoadHelper;
import com.up.ads.loader.LoadManager;
import com.up.ads.unity.BaseProxy;
import com.up.ads.unity.PolyProxy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import start.AppStart;

/** The SDK's debug screens as Unity opens them, after PolyProxy.iniSDK with MainActivity running. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h2000dp")
public class DebugScreensTest {
    /** The SDK's main-thread callbacks come after short delays: the clock moves with the wait. */
    private static final Duration STEP = Duration.ofMillis(20);
    /**
     * Started for each test, so a route one test sets, such as the failing /ads/config, does not
     * carry into another.
     */
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = startBackend();
        // Resets SDK statics for these classes and empties BaseProxy's interstitial field, so each
        // test's screens see a fresh SDK rather than ads loaded by an earlier test.
        resetSdk(LoadManager.class, UPRewardVideoAd.class);
        setStatic(BaseProxy.class, "beldedorInterstitialAd", null);
    }

    @After
    public void tearDown() throws Exception {
        stopBackend(backend);
        // Drops the class loader the SDK cached, including the Amazon-blocking one the
        // interstitial test installs, so it does not reach the next test.
        setStatic(DexLoadHelper.class, "apkClassLoader", null);
    }

    @Test
    public void interstitialScreenListsPlaysLogsRefreshesAndExplains() throws Exception {
        Activity main = startSdk();
        // An app built without Amazon's SDK: its network is unsupported.
        waitFor(STEP, () -> getStatic(DexLoadHelper.class, "apkClassLoader") != null);
        // The wrapper hands out a loader that delegates to the app's but throws
        // ClassNotFoundException for any com.amazon. class, so the SDK finds that network's
        // classes absent.
        DexLoadHelper.cacheApkClassLoader(new ContextWrapper(main) {
            @Override
            public ClassLoader getClassLoader() {
                return new ClassLoader(main.getClassLoader()) {
                    @Override
                    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                        if (name.startsWith("com.amazon.")) throw new ClassNotFoundException(name);
                        return super.loadClass(name, resolve);
                    }
                };
            }
        });
        BaseProxy.showInterstitialDebugActivity();
        // open asserts that the started intent targets the interstitial debug activity before
        // building it; the label checked next is the screen's ad-type text.
        FragmentActivity screen = open(main, UPInterstitialDebugActivity.class);
        assertEquals("插屏(3007.1)", ((TextView) screen.findViewById(R.id.txt_ad_type)).getText().toString());

        // Rows fill in only after worker-thread loads, so the test polls until AdMob shows the
        // approved icon before reading any row.
        waitForIcon(screen, "admob", R.drawable.ad_icon_approved);
        View admob = row(screen, "admob");
        // An approved row has a green background and a visible play button. The Amazon row shows
        // the error icon with no play button, because its classes cannot load. Chartboost shows
        // the unlinked icon.
        assertEquals(screen.getResources().getColor(R.color.debug_color_green),
                ((ColorDrawable) admob.findViewById(R.id.ad_union_layout).getBackground()).getColor());
        assertEquals(View.VISIBLE, admob.findViewById(R.id.layout_ad_play).getVisibility());
        assertEquals(R.drawable.ad_icon_error, icon(row(screen, "amazon")));
        assertEquals(View.GONE, row(screen, "amazon").findViewById(R.id.layout_ad_play).getVisibility());
        assertEquals(R.drawable.ad_icon_play_unlink, icon(row(screen, "chartboost")));

        // Plays AdMob and taps the ad before closing it, so the log gets opened, clicked and
        // closed lines in that order, each prefixed with the network name and ending in a newline.
        play(screen, "admob", true);
        assertEquals("admob onAdOpened \nadmob onAdClicked \nadmob onAdClosed \n", log(screen));
        // The shown ad is used up: refresh checks again and turns the row gray.
        screen.findViewById(R.id.icon_ad_refresh).performClick();
        idle();
        assertEquals(R.drawable.ad_icon_warning, icon(row(screen, "admob")));

        // The explain button toggles the panel: the first tap shows it and the second hides it
        // again.
        View explain = screen.findViewById(R.id.ad_debug_explain);
        screen.findViewById(R.id.icon_ad_explain).performClick();
        assertEquals(View.VISIBLE, explain.getVisibility());
        screen.findViewById(R.id.icon_ad_explain).performClick();
        assertEquals(View.GONE, explain.getVisibility());
    }

    @Test
    public void rewardScreenLogsRewardByTheWrappersRule() throws Exception {
        // The reward placement with an AdMob unit (rewarded by its own callback) beside Unity's
        // (rewarded after the config's 5 s).
        String config = new String(Files.readAllBytes(Paths.get("stubs/backend/ads_config.json")), "UTF-8")
                .replace("{\"network\": \"vungle\", \"unitId\": \"REWARD-01\", \"placement\": \"REWARD-01\", \"weight\": 1}",
                        "{\"network\": \"admob\", \"adId\": \"ca-app-pub-0000/3333\", \"weight\": 1}");
        // Set before startSdk so that the SDK's config fetch gets the edited placement list.
        backend.route("/ads/config", r -> config);
        Activity main = startSdk();
        BaseProxy.showVideoDebugActivity();
        FragmentActivity screen = open(main, UPRewardVideoDebugActivity.class);
        assertEquals("视频(3007.1)", ((TextView) screen.findViewById(R.id.txt_ad_type)).getText().toString());

        // Both rows must reach approved before either is played; Maio stays unlinked throughout.
        waitForIcon(screen, "admob", R.drawable.ad_icon_approved);
        waitForIcon(screen, "unity", R.drawable.ad_icon_approved);
        assertEquals(R.drawable.ad_icon_play_unlink, icon(row(screen, "maio")));
        // AdMob is not tapped yet still logs onAdRewarded from its own callback. Unity is tapped
        // but logs onAdDontReward, since play closes it right after the tap rather than after the
        // 5 s.
        play(screen, "admob", false);
        play(screen, "unity", true);
        assertEquals("admob onAdOpened \nadmob onAdRewarded \nadmob onAdClosed \n"
                + "unity onAdOpened \nunity onAdClicked \nunity onAdDontReward \nunity onAdClosed \n", log(screen));
    }

    @Test
    public void withoutPlacementConfigBothScreensToastAndClose() {
        // A 500 from /ads/config leaves the SDK with no placement config.
        backend.route("/ads/config", r -> new BackendServer.Reply(500, "down"));
        Activity main = startSdk();
        // Waits until the SDK has actually asked for the config, so the screens open after the
        // failed fetch and not before it.
        waitFor(STEP, () -> backend.received.stream().anyMatch(r -> r.path.equals("/ads/config")));

        BaseProxy.showInterstitialDebugActivity();
        // The screen finishes during onCreate, so open stops after create and the screen shows the
        // toast checked next.
        assertTrue(open(main, UPInterstitialDebugActivity.class).isFinishing());
        assertEquals("没有拿到配置，请确认后再试", ShadowToast.getTextOfLatestToast());
        // Clearing the toast record makes the second check read the video screen's own toast, not
        // the one left by the interstitial screen.
        ShadowToast.reset();
        BaseProxy.showVideoDebugActivity();
        assertTrue(open(main, UPRewardVideoDebugActivity.class).isFinishing());
        assertEquals("没有拿到配置，请确认后再试", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Launches MainActivity through AppStart with a Play Store billing object. It then initialises
     * the SDK through the Unity bridge with a game object and callback name, checks the returned
     * status string, and waits until UPAdsSdk reports itself initialised.
     */
    private static Activity startSdk() {
        Activity main = AppStart.launch(new PlayStoreBilling(RuntimeEnvironment.getApplication())).get();
        assertEquals("---- unity iniAndroidSDK(2) Susscess-----", PolyProxy.iniSDK("GameObj", "OnAdEvent"));
        waitFor(STEP, () -> UPAdsSdk.isInited());
        return main;
    }

    private static <T extends Activity> T open(Activity main, Class<T> cls) {
        // Consumes the next intent MainActivity started, so each BaseProxy show call is paired
        // with one open.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // As Android does, an activity that finishes in onCreate goes no further.
        ActivityController<T> screen = Robolectric.buildActivity(cls, intent).create();
        if (!screen.get().isFinishing()) screen.start().postCreate(null).resume().visible();
        return screen.get();
    }

    /** Taps refresh until the row shows the icon (the screen's loads run on worker threads). */
    private static void waitForIcon(FragmentActivity screen, String name, int icon) {
        // Each pass taps refresh, drains the main looper and then compares the icon; waitFor
        // repeats the pass at STEP intervals.
        waitFor(STEP, () -> {
            screen.findViewById(R.id.icon_ad_refresh).performClick();
            idle();
            return icon(row(screen, name)) == icon;
        });
    }

    private static View row(FragmentActivity screen, String name) {
        // Only the list's attached children are searched, so a row outside the laid-out area ends
        // in the AssertionError below; the tall screen set in @Config gives the list room.
        RecyclerView list = (RecyclerView) screen.getSupportFragmentManager().findFragmentById(R.id.adUnionLayout).getView();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.ad_name)).getText().toString())) return row;
        }
        throw new AssertionError("no row " + name);
    }

    private static int icon(View row) {
        // Robolectric records which drawable resource an image was created from, so icons are
        // compared by resource id rather than by pixels.
        return shadowOf(((ImageView) row.findViewById(R.id.icon_ad_state)).getDrawable()).getCreatedFromResId();
    }

    /** Plays the row's ad, taps the ad if asked, and closes it. */
    private static void play(FragmentActivity screen, String name, boolean click) {
        row(screen, name).findViewById(R.id.layout_ad_play).performClick();
        idle();
        // The ad shows as a dialog whose content root holds a container: its first child is the
        // tappable ad and its second child closes it.
        ViewGroup ad = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        if (click) ad.getChildAt(0).performClick();
        ad.getChildAt(1).performClick();
        idle();
    }

    private static String log(FragmentActivity screen) {
        View view = screen.getSupportFragmentManager().findFragmentById(R.id.logMessageLayout).getView();
        // The log fragment's root is a ViewGroup whose first child is the TextView holding every
        // logged line.
        return ((TextView) ((ViewGroup) view).getChildAt(0)).getText().toString();
    }
}
