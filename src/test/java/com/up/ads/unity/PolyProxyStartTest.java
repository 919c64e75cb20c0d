package com.up.ads.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import backend.BackendServer;

import com.android.vending.billing.PlayStoreBilling;
import com.unity3d.player.UnityPlayer;
import com.up.ads.UPAdsSdk;
import com.up.ads.abtest.CountryCodeHelper;
import com.up.ads.adapter.unit.AdType;
import com.up.ads.core.config.AdConfigManager;
import com.up.ads.strings.AdKeys;
import com.up.ads.uff3f.advertising.ConfigStore;

import start.AppStart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/** Unity's first call, PolyProxy.iniSDK / iniSDKByZone, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PolyProxyStartTest {
    private static final String ZONE_KEY = "key_ads_global_zone_foreign";
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = BackendServer.start();
        System.setProperty(CountryCodeHelper.API_PROPERTY, backend.url());
        // Statics outlive a test in Robolectric's sandbox: start each test unbound.
        BaseProxy.sActivity = null;
        UnityPlayer.currentActivity = null;
        setStatic(UPAdsSdk.class, "sInitTimestamp", 0L);
        setStatic(UPAdsSdk.class, "sContext", null);
        setStatic(UPAdsSdk.class, "mActivity", null);
        setStatic(PolyProxy.class, "sUnitySendMessageMethod", null);
        setStatic(AdConfigManager.class, "instance", null);
    }

    @After
    public void tearDown() throws InterruptedException {
        // Let the SDK's worker threads finish with the backend, so no retry outlives the test.
        for (int seen = -1, i = 0; i < 10 && seen != backend.received.size(); i++) {
            seen = backend.received.size();
            Thread.sleep(500);
        }
        backend.stop();
        System.clearProperty(CountryCodeHelper.API_PROPERTY);
    }

    @Test
    public void iniSDKWithMainActivityBindsAndInitialisesOnce() {
        Activity activity = AppStart.launch(new PlayStoreBilling(RuntimeEnvironment.getApplication())).get();

        assertEquals("---- unity iniAndroidSDK(2) Susscess-----", PolyProxy.iniSDK("GameObj", "OnAdEvent"));
        assertEquals(activity, BaseProxy.getActivity());
        waitFor(() -> UPAdsSdk.isInited());
        long initTime = UPAdsSdk.getInitTimestamp();
        waitFor(() -> AdConfigManager.getInstance()
                .getPlacementConfig(AdType.INTERSTITIAL + "_" + AdKeys.DEFAULT_PLACEMENT) != null);
        assertTrue(ConfigStore.contains(activity, ZONE_KEY));
        assertTrue(requests("/ip/zone") == 1 && requests("/ads/config") >= 1);

        // A second start keeps the stored zone and the first init.
        PolyProxy.iniSDK("GameObj", "OnAdEvent");
        idle();
        assertEquals(initTime, UPAdsSdk.getInitTimestamp());
        assertEquals(1, requests("/ip/zone"));

        // Events reach UnitySendMessage of the player that MainActivity holds.
        PolyProxy.updateAccessPrivacyInfoStatus(1);
        ShadowLog.clear();
        PolyProxy.notifyAccessPrivacyInfoStatus("GameObj", "OnAdEvent");
        assertTrue(ShadowLog.getLogsForTag("Unity").stream().anyMatch(l -> l.msg.startsWith(
                "UnitySendMessage GameObj.OnAdEvent(") && l.msg.contains("accepte_access_privacy_information")));
    }

    @Test
    public void iniSDKWithoutActivityFails() {
        assertEquals("---- unity iniAndroidSDK(2) Fail-----", PolyProxy.iniSDK("GameObj", "OnAdEvent"));
        idle();
        assertNull(BaseProxy.getActivity());
        assertNull(UPAdsSdk.getContext());
        assertFalse(UPAdsSdk.isInited());
        assertTrue(backend.received.isEmpty());
    }

    @Test
    public void iniSDKByZoneKeepsZoneAndFailedLookupCountsAsForeign() throws Exception {
        Activity activity = AppStart.launch(new PlayStoreBilling(RuntimeEnvironment.getApplication())).get();


        PolyProxy.iniSDKByZone("GameObj", "OnAdEvent", 1);
        assertTrue(UPAdsSdk.isInited());
        assertFalse(ConfigStore.getBoolean(activity, ZONE_KEY));
        assertFalse(UPAdsSdk.sIsIpForeign);
        PolyProxy.iniSDKByZone("GameObj", "OnAdEvent", 0);
        assertTrue(ConfigStore.getBoolean(activity, ZONE_KEY));
        assertTrue(UPAdsSdk.sIsIpForeign);
        idle();
        assertEquals(0, requests("/ip/zone"));

        // No stored zone and a failing lookup: foreign, and kept.
        ConfigStore.remove(activity, ZONE_KEY);
        setStatic(UPAdsSdk.class, "sInitTimestamp", 0L);
        UPAdsSdk.sIsIpForeign = false;
        backend.route("/ip/zone", r -> new BackendServer.Reply(500, "down"));
        PolyProxy.iniSDK("GameObj", "OnAdEvent");
        waitFor(() -> UPAdsSdk.isInited());
        assertEquals(1, requests("/ip/zone"));
        assertTrue(UPAdsSdk.sIsIpForeign);
        assertTrue(ConfigStore.getBoolean(activity, ZONE_KEY));
    }

    private long requests(String path) {
        return backend.received.stream().filter(r -> r.path.equals(path)).count();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(Callable<Boolean> condition) {
        try {
            for (int i = 0; i < 250 && !condition.call(); i++) {
                idle();
                Thread.sleep(20);
            }
            assertTrue("condition not met in 5 s", condition.call());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
