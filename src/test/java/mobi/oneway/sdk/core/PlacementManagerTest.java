/*
 * Exercises PlacementManager's lifecycle: inits wait until activateAll, loads fetch placement
 * config from a local BackendServer whose URL goes in the oneway.config.url property, and errors
 * reach the AdMonitor of each placement type. Monitors built by monitor() append
 * "name:error:message" to one shared list. idleUntil spins the main looper until that list reaches
 * a count, which is how the tests wait for asynchronous callbacks. WebBridge is driven with JSON
 * arrays naming a method and its arguments.
 */
package mobi.oneway.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;
import mobi.oneway.sdk.OnewayPlacementState;
import mobi.oneway.sdk.OnewaySdkError;
import mobi.oneway.sdk.base.AdMonitor;
import mobi.oneway.sdk.e.WebBridge;
import mobi.oneway.sdk.model.PlacementType;

@RunWith(RobolectricTestRunner.class)
public class PlacementManagerTest {
    private BackendServer server;
    /**
     * Shared by every monitor; its order and size are what the assertions check.
     */
    private final List<String> errors = new ArrayList<>();

    private AdMonitor monitor(final String name) {
        return new AdMonitor() {
            @Override
            public void onSdkError(OnewaySdkError error, String message) {
                errors.add(name + ":" + error + ":" + message);
            }
        };
    }

    /**
     * Gives up after 500 rounds of about 10 ms, roughly 5 s, so a missing callback fails the next
     * assertion instead of hanging.
     */
    private void idleUntil(int count) throws InterruptedException {
        for (int i = 0; i < 500 && errors.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Before
    public void setUp() {
        server = BackendServer.start();
        System.setProperty("oneway.config.url", server.url() + "/oneway/config");
        // Clears static state so that queued inits or monitors from another test cannot answer
        // here.
        PlacementManager.reset();
        AppContext.setContext(RuntimeEnvironment.getApplication());
        AppContext.setSdkKey("key-1");
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("oneway.config.url");
        AppContext.setSdkKey(null);
    }

    @Test
    public void initThenActivateLoadsPlacementState() throws Exception {
        PlacementManager.initPlacementAsync(PlacementType.rewardedVideo, monitor("rv"));
        shadowOf(Looper.getMainLooper()).idle();
        // Before activateAll the init only waits: nothing has been requested yet.
        assertTrue(server.received.isEmpty());
        PlacementManager.activateAll();
        for (int i = 0; i < 500 && !PlacementManager.isReady(PlacementType.rewardedVideo); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(PlacementManager.isReady("oneway-rewarded-1"));
        assertEquals(PlacementType.rewardedVideo, PlacementManager.getPlacementType("oneway-rewarded-1"));

        // after activateAll an init loads at once; a state the server gives as not ready is kept
        PlacementManager.initPlacementAsync(PlacementType.interstitial, monitor("int"));
        PlacementManager.initPlacementAsync(PlacementType.rewardedVideo, monitor("rv2"));
        idleUntil(1);
        // A second init of the already-ready rewardedVideo type fails with an empty message, and
        // it stays the only error, since the interstitial init reports none.
        assertEquals("rv2:INITIALIZE_FAILED:", errors.get(0));
        for (int i = 0; i < 500 && PlacementManager.getPlacementId(PlacementType.interstitial).isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The server gives the interstitial placement as not available; the manager keeps that
        // state rather than reporting an error.
        assertEquals(OnewayPlacementState.NOT_AVAILABLE, PlacementManager.getPlacementState(PlacementType.interstitial));
        assertEquals(1, errors.size());
    }

    @Test
    public void errorsReachMonitors() throws Exception {
        // With no SDK key the init fails at once with NOT_CONFIGURED.
        AppContext.setSdkKey(null);
        PlacementManager.initPlacementAsync(PlacementType.rewardedVideo, monitor("early"));
        idleUntil(1);
        assertEquals("early:NOT_CONFIGURED:", errors.get(0));

        // a failed load reaches the monitor of its type
        AppContext.setSdkKey("key-1");
        server.route("/oneway/config", r -> new BackendServer.Reply(500, ""));
        PlacementManager.activateAll();
        PlacementManager.initPlacementAsync(PlacementType.rewardedVideo, monitor("rv"));
        PlacementManager.initPlacementAsync(PlacementType.interstitial, monitor("int"));
        // Waits for three errors: the earlier one plus one failed load for each type.
        idleUntil(3);
        assertTrue(errors.contains("rv:INITIALIZE_FAILED:load placement config fail"));
        assertTrue(errors.contains("int:INITIALIZE_FAILED:load placement config fail"));
        assertFalse(PlacementManager.isReady(PlacementType.rewardedVideo));

        // an SDK error goes to every monitor and answers later inits
        errors.clear();
        // The error is sent to the monitors registered for both types, and the later init receives
        // it too. The early monitor was replaced by rv for the same type, so exactly three entries
        // result.
        PlacementManager.reportSdkError(OnewaySdkError.INITIALIZE_FAILED, "boom");
        PlacementManager.initPlacementAsync(PlacementType.unknown, monitor("late"));
        idleUntil(3);
        assertEquals(3, errors.size());
        assertTrue(errors.contains("rv:INITIALIZE_FAILED:boom") && errors.contains("int:INITIALIZE_FAILED:boom")
                && errors.contains("late:INITIALIZE_FAILED:boom"));
    }

    @Test
    public void bridgeRoutesInvocationsAndCallbacks() throws Exception {
        WebBridge bridge = new WebBridge();
        PlacementManager.putMonitor(PlacementType.interstitial, monitor("int"));
        // mapPlacementId binds type code 2 to id p2, and setPlacementState READY then makes
        // interstitial ready. The unknown method and the non-JSON text must be ignored without
        // throwing.
        bridge.handleInvocation("[\"mapPlacementId\", 2, \"p2\"]");
        bridge.handleInvocation("[\"setPlacementState\", \"p2\", \"READY\"]");
        bridge.handleInvocation("[\"noSuchMethod\"]");
        bridge.handleInvocation("not json");
        assertTrue(PlacementManager.isReady(PlacementType.interstitial));

        // A not-available callback reaches the interstitial monitor as INITIALIZE_FAILED with its
        // message and clears readiness.
        bridge.handleCallback("p2", "NOT_AVAILABLE", "no fill");
        bridge.handleInvocation("[\"reportSdkError\", \"NOT_CONFIGURED\", \"web\"]");
        idleUntil(2);
        assertFalse(PlacementManager.isReady("p2"));
        assertEquals("[int:INITIALIZE_FAILED:no fill, int:NOT_CONFIGURED:web]", errors.toString());
    }
}
