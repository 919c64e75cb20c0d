/*
 * Robolectric tests for the request cache's prefetching and the network monitor's listener
 * fan-out, against a local backend with three routes: two answering "pong" and one answering 500.
 * Helpers count server hits per path and switch the shadow connectivity state, followed by a
 * connectivity broadcast and a looper idle. Prefetch timing is checked by polling hit counts
 * rather than by callbacks.
 */
package com.beldedor.playablead.net.cache;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.beldedor.playablead.business.AppContext;
import com.beldedor.playablead.net.connectivity.NetworkMonitor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class RequestCacheTest {
    private BackendServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Both singletons are nulled by reflection so that URLs prefetched or listeners added in
        // one test do not carry into the next.
        for (Class<?> c : new Class<?>[]{RequestCache.class, NetworkMonitor.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        server = BackendServer.start();
        server.route("/ok", r -> "pong");
        server.route("/later", r -> "pong");
        server.route("/down", r -> new BackendServer.Reply(500, ""));
        app = RuntimeEnvironment.getApplication();
        AppContext.setContext(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private int hits(String path) {
        int n = 0;
        for (BackendServer.Request r : server.received) {
            if (r.path.equals(path)) n++;
        }
        return n;
    }

    /**
     * Optionally prefetches again each round while polling up to 500 times at 10 ms intervals. The
     * extra 100 ms sleep lets surplus requests land, so the equality check catches too many hits
     * as well as too few.
     */
    private void prefetchUntil(String path, int count, boolean again) throws Exception {
        for (int i = 0; i < 500 && hits(path) < count; i++) {
            if (again) RequestCache.getInstance().prefetch(server.url() + path);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Thread.sleep(100);
        assertEquals(count, hits(path));
    }

    private void setNetwork(NetworkInfo info) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void prefetchFiresOnceRetriesOnlineAndWaitsForNetwork() throws Exception {
        // Two back-to-back prefetches of /ok yield one hit. Repeated prefetches while polling are
        // then expected to add exactly one more, not one per call.
        RequestCache.getInstance().prefetch(server.url() + "/ok");
        RequestCache.getInstance().prefetch(server.url() + "/ok");
        prefetchUntil("/ok", 1, false);
        prefetchUntil("/ok", 2, true);

        // A URL answering 500 is expected to be tried six times for one prefetch, and six more
        // times when it is prefetched again.
        RequestCache.getInstance().prefetch(server.url() + "/down");
        prefetchUntil("/down", 6, false);
        prefetchUntil("/down", 12, true);

        // With no active network the prefetch sends nothing; once wifi is reported as connected,
        // the pending request goes out exactly once.
        setNetwork(null);
        RequestCache.getInstance().prefetch(server.url() + "/later");
        prefetchUntil("/later", 0, false);
        setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        prefetchUntil("/later", 1, false);
    }

    @Test
    public void networkMonitorTellsEveryListener() {
        List<String> heard = new ArrayList<>();
        NetworkMonitor monitor = NetworkMonitor.getInstance();
        monitor.register(app);
        // The first listener throws, yet the second must still hear both changes: true/true for
        // wifi and false/false for no network.
        monitor.addListener((available, wifi) -> { throw new IllegalStateException("listener"); });
        monitor.addListener((available, wifi) -> heard.add(available + "/" + wifi));
        setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        setNetwork(null);
        assertEquals("[true/true, false/false]", heard.toString());
    }
}
