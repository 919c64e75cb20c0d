/*
 * Drives Unity's banner calls through PolyProxy and checks the results in two places: the frames
 * held by the UPGameEasyBannerWrapper singleton, read by reflection, and the messages Unity
 * received, counted from ShadowLog's "Unity" entries. setUp starts the backend and routes it an ad
 * config with a "top" placement added. It then resets the wrapper, launches the app and
 * initialises the SDK. It waits for that placement's config and clears the log, so each test
 * counts only its own messages. Tests step the main looper with idle() or poll with waitFor. The
 * last tests work the network adapters directly through AdapterFactory.
 */
package com.up.ads.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testenv.SdkTestEnv.getStatic;
import static testenv.SdkTestEnv.resetSdk;
import static testenv.SdkTestEnv.startBackend;
import static testenv.SdkTestEnv.stopBackend;
import static testenv.SdkTestEnv.waitFor;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import backend.BackendServer;

import com.android.vending.billing.PlayStoreBilling;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.up.ads.adapter.network.AdLoadListener;
import com.up.ads.adapter.network.AdapterFactory;
import com.up.ads.adapter.network.banner.BannerAdapter;
import com.up.ads.adapter.unit.AdConfig;
import com.up.ads.adapter.unit.AdNetwork;
import com.up.ads.adapter.unit.AdType;
import com.up.ads.core.config.AdConfigManager;
import com.up.ads.strings.AdKeys;
import com.up.ads.wrapper.banner.BannerAdWrapper;
import com.up.ads.wrapper.banner.UPGameEasyBannerWrapper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import start.AppStart;

/** Unity's banner calls through PolyProxy, with MainActivity running and the ad config from the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BannerJobsTest {
    /**
     * The "event|state|message" key, in the form sent() builds, for the default placement's banner
     * being displayed.
     */
    private static final String SHOWN = "banner_display|banner displayed: default|default";
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = startBackend();
        // The config's "top" placement tries AdMob without a unit id, an unknown network, then Facebook.
        JSONObject config = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend/ads_config.json"))));
        // The new placement is appended to the file's own placements array, so the file's
        // "default" placement stays available to the tests.
        config.getJSONObject("data").getJSONArray("placements").put(new JSONObject("{\"type\":\"BANNER\",\"placement\":\"top\","
                + "\"units\":[{\"network\":\"admob\"},{\"network\":\"nope\",\"unitId\":\"x\"},{\"network\":\"facebook\",\"unitId\":\"fb_top\"}]}"));
        // The route must be in place before iniSDK, because setUp then waits for the "top"
        // placement, which exists only in this routed config.
        backend.route("/ads/config", r -> config);
        // The tests read this singleton's frames and wrapper map through getInstance(), so state
        // left over from an earlier test would skew their assertions.
        resetSdk(UPGameEasyBannerWrapper.class);
        AppStart.launch(new PlayStoreBilling(RuntimeEnvironment.getApplication()));
        PolyProxy.iniSDK("GameObj", "OnAdEvent");
        waitFor(() -> AdConfigManager.getInstance().getPlacementConfig(AdType.BANNER + "_top") != null);
        // Init messages are dropped here, so a count such as sent(SHOWN) == 1 refers to the test's
        // own calls only.
        ShadowLog.clear();
    }

    @After
    public void tearDown() {
        stopBackend(backend);
    }

    @Test
    public void showBottomAndTopBanners() throws Exception {
        PolyProxy.showBottomBanner("default");
        waitFor(() -> sent(SHOWN) == 1);
        // The default placement is expected to load an AdMob view into the bottom frame and anchor
        // it bottom-left.
        FrameLayout bottom = frame("bottomFrameLayout");
        View ad = bottom.getChildAt(0);
        assertTrue(ad instanceof com.google.android.gms.ads.AdView);
        assertEquals(View.VISIBLE, bottom.getVisibility());
        assertEquals(Gravity.BOTTOM | Gravity.LEFT, ((WindowManager.LayoutParams) bottom.getLayoutParams()).gravity);

        PolyProxy.showTopBanner("top");
        // The top placement skips the AdMob unit with no unit id and the unknown network, so
        // Facebook's view is the one expected in the top frame.
        waitFor(() -> sent("banner_display|banner displayed: top|top") == 1);
        FrameLayout top = frame("topFrameLayout");
        assertTrue(top.getChildAt(0) instanceof com.facebook.ads.AdView);
        assertEquals(Gravity.TOP | Gravity.LEFT, ((WindowManager.LayoutParams) top.getLayoutParams()).gravity);

        // Showing the same placement again keeps the attached view and sends no second display
        // event; the 500 ms gives any reload time to show up.
        PolyProxy.showBottomBanner("default");
        idle(500);
        assertSame(ad, bottom.getChildAt(0));
        assertEquals(1, sent(SHOWN));
    }

    @Test
    public void hideBanners() throws Exception {
        PolyProxy.hideBottomBanner();
        PolyProxy.hideTopBanner();
        // Hiding before anything was shown still answers Unity once per call, with an empty
        // message.
        assertEquals(1, sent("hide_bottom_banner|BottomBanner will be invisible|"));
        assertEquals(1, sent("hide_top_banner|TopBanner will be invisible|"));

        PolyProxy.showBottomBanner("default");
        waitFor(() -> sent(SHOWN) == 1);
        PolyProxy.hideBottomBanner();
        // idle(0) only runs the tasks already queued, without advancing the clock; the hide takes
        // effect within them and sends "bottom_banner_hidden".
        idle(0);
        assertEquals(View.GONE, frame("bottomFrameLayout").getVisibility());
        assertEquals(1, sent("bottom_banner_hidden|BottomBanner is hidden|"));
    }

    @Test
    public void hiddenOrRetaggedFramesHoldBackTheBanner() throws Exception {
        // Hidden before the banner loads: not attached, no display event; the next show attaches it.
        PolyProxy.showBottomBanner("default");
        // The hide comes right after the show, before the AdMob load completes.
        PolyProxy.hideBottomBanner();
        idle(500);
        FrameLayout bottom = frame("bottomFrameLayout");
        assertEquals(0, bottom.getChildCount());
        assertEquals(0, sent(SHOWN));
        // The view loaded while the frame was hidden is attached by queued tasks alone, with no
        // new wait.
        PolyProxy.showBottomBanner("default");
        idle(0);
        assertTrue(bottom.getChildAt(0) instanceof com.google.android.gms.ads.AdView);
        assertEquals(View.VISIBLE, bottom.getVisibility());

        // Another placement at the same position takes the frame over; an unknown one shows nothing.
        PolyProxy.showBottomBanner("top");
        waitFor(() -> sent("banner_display|banner displayed: top|top") == 1);
        View ad = bottom.getChildAt(0);
        assertTrue(bottom.getChildCount() == 1 && ad instanceof com.facebook.ads.AdView);
        // "nope" is not a placement in the config, so the frame keeps the Facebook view.
        PolyProxy.showBottomBanner("nope");
        idle(500);
        assertSame(ad, bottom.getChildAt(0));
        // sent(SHOWN) is still 0, so the reattach at the earlier show sent no display event for
        // the default placement either.
        assertEquals(0, sent(SHOWN) + sent("banner_display|banner displayed: nope|nope"));

        // Removing the placement the frame was taken from leaves the frame's banner; removing the
        // shown one clears the frame.
        PolyProxy.removeBanner("default");
        waitFor(() -> sent("remove_banner|removeBanner() success: default|default") == 1);
        idle(0);
        // The frame still holds the Facebook view after "default" is removed, because that view
        // belongs to the "top" placement.
        assertSame(ad, bottom.getChildAt(0));
        assertEquals(View.VISIBLE, bottom.getVisibility());
        PolyProxy.removeBanner("top");
        waitFor(() -> sent("remove_banner|removeBanner() success: top|top") == 1);
        idle(0);
        assertEquals(0, bottom.getChildCount());
    }

    @Test
    public void removeBanner() throws Exception {
        PolyProxy.showBottomBanner("default");
        waitFor(() -> sent(SHOWN) == 1);
        // mWrappers maps a placement name to its BannerAdWrapper; this wrapper is kept so the test
        // can inspect it after it has left the map.
        Map<?, ?> wrappers = (Map<?, ?>) get(UPGameEasyBannerWrapper.getInstance(), "mWrappers");
        BannerAdWrapper wrapper = (BannerAdWrapper) wrappers.get("default");

        PolyProxy.removeBanner("default");
        waitFor(() -> sent("remove_banner|removeBanner() success: default|default") == 1);
        idle(0);
        // After removal the wrapper has released its view, its map entry is gone, and the bottom
        // frame is empty and GONE.
        assertNull(wrapper.getBannerView());
        assertFalse(wrappers.containsKey("default"));
        FrameLayout bottom = frame("bottomFrameLayout");
        assertEquals(0, bottom.getChildCount());
        assertEquals(View.GONE, bottom.getVisibility());

        // Removing an unknown placement answers Unity with the "fail" state rather than doing
        // nothing.
        PolyProxy.removeBanner("nope");
        waitFor(() -> sent("remove_banner|removeBanner() fail: nope|nope") == 1);
    }

    @Test
    public void clickReachesUnity() throws Exception {
        PolyProxy.showBottomBanner("default");
        waitFor(() -> sent(SHOWN) == 1);
        // The assertion follows the click with no idle, so the click event must reach Unity
        // synchronously.
        frame("bottomFrameLayout").getChildAt(0).performClick();
        assertEquals(1, sent("banner_click|banner clicked: default|default"));
    }

    @Test
    public void networkAdaptersLoadTheirViewsAndPassConsent() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        float density = context.getResources().getDisplayMetrics().density;
        // networks[i] and views[i] are matched by index: each network's adapter must produce the
        // view class at the same position.
        String[] networks = {AdNetwork.ADMOB.getName(), AdNetwork.FACEBOOK.getName(), AdNetwork.VK.getName(),
                AdNetwork.APPLOVIN.getName(), AdNetwork.AMAZON.getName()};
        Class<?>[] views = {com.google.android.gms.ads.AdView.class, com.facebook.ads.AdView.class,
                com.my.target.ads.MyTargetView.class, com.applovin.adview.AppLovinAdView.class, com.amazon.device.ads.AdLayout.class};
        // Each ad type is tried under a different consent status: 1 (accepted) for BANNER, 2 for
        // RECTANGLE.
        for (AdType type : new AdType[]{AdType.BANNER, AdType.RECTANGLE}) {
            boolean accepted = type == AdType.BANNER;
            PolyProxy.updateAccessPrivacyInfoStatus(accepted ? 1 : 2);
            for (int i = 0; i < networks.length; i++) {
                AdConfig config = new AdConfig(type);
                config.unitId = "123";
                config.appKey = "amazon-key";
                BannerAdapter adapter = AdapterFactory.createAdapter(context, networks[i]);
                adapter.setConfig(config);
                adapter.setAdType(type);
                List<String> loaded = new ArrayList<>();
                adapter.load(listener(loaded));
                idle(0);
                View view = adapter.getView();
                assertEquals(networks[i], Collections.singletonList("loaded"), loaded);
                assertTrue(views[i].isInstance(view) && adapter.isLoaded());
                view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                // Pixel height is turned back into dp, so BANNER must measure 50 dp and RECTANGLE
                // 250 dp; at density 2.0 a 100 px view gives 50.
                assertEquals(networks[i] + " " + type, accepted ? 50 : 250, Math.round(view.getMeasuredHeight() / density));
                if (i == 0) {
                    // For AdMob, index 0, the request's network extras are read by reflection:
                    // "npa" must be "1" under status 2 and absent under status 1.
                    Map<?, ?> extras = (Map<?, ?>) get(get(view, "request"), "networkExtras");
                    assertEquals(accepted ? null : "1", ((Bundle) extras.get(AdMobAdapter.class)).getString("npa"));
                }
            }
            // AppLovin's and myTarget's static consent flags must follow the status set for this
            // round.
            assertEquals(accepted, getStatic(com.applovin.sdk.AppLovinPrivacySettings.class, "hasUserConsent"));
            assertEquals(accepted, getStatic(com.my.target.common.MyTargetPrivacy.class, "userConsent"));
        }

        // Unknown network: no adapter. No unit id (Amazon: no app key): nothing loads.
        assertNull(AdapterFactory.createAdapter(context, "nope"));
        // Index 3 is left out of this check. The config here has no unit id and no app key, so the
        // remaining adapters must report nothing and end not loading.
        for (int i : new int[]{0, 1, 2, 4}) {
            BannerAdapter adapter = AdapterFactory.createAdapter(context, networks[i]);
            adapter.setConfig(new AdConfig(AdType.BANNER));
            List<String> loaded = new ArrayList<>();
            adapter.load(listener(loaded));
            idle(0);
            assertTrue(networks[i], adapter.getView() == null && loaded.isEmpty() && !adapter.isLoading());
        }

        // myTarget loaded again: the view before is destroyed and its load no longer answers. A type
        // with no view (exit) loads nothing.
        BannerAdapter vk = AdapterFactory.createAdapter(context, networks[2]);
        // Both loads use the same config with unit id "123" on one adapter, and the second starts
        // before the looper runs.
        AdConfig unit = new AdConfig(AdType.BANNER);
        unit.unitId = "123";
        vk.setConfig(unit);
        List<String> first = new ArrayList<>(), second = new ArrayList<>();
        vk.load(listener(first));
        View before = vk.getView();
        vk.load(listener(second));
        idle(0);
        // Joined into one string, the result shows three things: the first listener got nothing,
        // the second got "loaded", and the view from the first load has its "destroyed" field set.
        assertEquals("[] [loaded] true", first + " " + second + " " + get(before, "destroyed"));
        BannerAdapter exit = AdapterFactory.createAdapter(context, networks[2]);
        exit.setConfig(unit);
        exit.setAdType(AdType.EXIT);
        exit.load(listener(first));
        idle(0);
        assertTrue(exit.getView() == null && first.isEmpty() && !exit.isLoading());
    }

    @Test
    public void focusDefersLayoutAndRehidesAndPaddingOnlyOnNamedDevice() throws Exception {
        String device = Build.DEVICE, brand = Build.BRAND, model = Build.MODEL;
        // These Build values make the padding call apply; the originals are restored straight
        // away, so the next call, made on the ordinary device, leaves the 40 in place.
        ShadowBuild.setDevice("HWEML");
        ShadowBuild.setBrand("HUAWEI");
        ShadowBuild.setModel("EML-AL00");
        PolyProxy.setTopBannerTopPadding(40);
        ShadowBuild.setDevice(device);
        ShadowBuild.setBrand(brand);
        ShadowBuild.setModel(model);
        PolyProxy.setTopBannerTopPadding(80);

        // With focus lost, the banner still shows and reports, but the frame's y offset stays 0
        // until focus returns and it becomes the 40 set above.
        PolyProxy.onApplicationFocus(false);
        PolyProxy.showTopBanner("top");
        waitFor(() -> sent("banner_display|banner displayed: top|top") == 1);
        idle(500);
        FrameLayout top = frame("topFrameLayout");
        assertEquals(0, ((WindowManager.LayoutParams) top.getLayoutParams()).y);
        PolyProxy.onApplicationFocus(true);
        idle(500);
        assertEquals(40, ((WindowManager.LayoutParams) top.getLayoutParams()).y);

        PolyProxy.hideTopBanner();
        idle(0);
        assertEquals(1, sent("top_banner_hidden|TopBanner is hidden|"));
        // Losing and regaining focus while hidden keeps the frame GONE and sends
        // "top_banner_hidden" a second time.
        PolyProxy.onApplicationFocus(false);
        PolyProxy.onApplicationFocus(true);
        idle(200);
        assertEquals(View.GONE, top.getVisibility());
        assertEquals(2, sent("top_banner_hidden|TopBanner is hidden|"));
    }

    /**
     * Records "loaded" on success or the failure message, so a list shows every answer a load
     * gave.
     */
    private static AdLoadListener listener(List<String> events) {
        return new AdLoadListener() {
            @Override
            public void onAdLoaded() {
                events.add("loaded");
            }

            @Override
            public void onAdFailed(String message) {
                events.add(message);
            }
        };
    }

    /** How many times Unity received this "event|state|message". */
    private static long sent(String event) throws Exception {
        // Each Unity log line carrying the prefix holds JSON between the prefix and the closing
        // parenthesis. That JSON is rebuilt as "event|state|message"; e.g.
        // {"event":"banner_click","state":"banner clicked: default","message":"default"} gives
        // "banner_click|banner clicked: default|default".
        long count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            String prefix = "UnitySendMessage GameObj.OnAdEvent(";
            if (item.msg.startsWith(prefix)) {
                JSONObject json = new JSONObject(item.msg.substring(prefix.length(), item.msg.length() - 1));
                String got = json.getString(AdKeys.KEY_EVENT) + "|" + json.getString(AdKeys.KEY_STATE) + "|" + json.getString(AdKeys.KEY_MESSAGE);
                count += got.equals(event) ? 1 : 0;
            }
        }
        return count;
    }

    private static FrameLayout frame(String name) throws Exception {
        // Reads a frame field of the wrapper singleton by name, e.g. "bottomFrameLayout".
        return (FrameLayout) get(UPGameEasyBannerWrapper.getInstance(), name);
    }

    private static void idle(long millis) {
        // idleFor advances the looper clock by millis, running tasks as they fall due; idle() then
        // runs anything those tasks queued for now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Object get(Object target, String name) throws Exception {
        // Searches for the field from the object's own class up through its superclasses; if no
        // class up to the root declares it, the NoSuchFieldException from the last one is thrown.
        for (Class<?> c = target.getClass(); ; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) throw e;
            }
        }
    }
}
