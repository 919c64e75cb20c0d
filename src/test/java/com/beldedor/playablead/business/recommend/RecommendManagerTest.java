/*
 * Robolectric tests for the recommendation manager against a local backend server. Before each
 * test, the loader is pointed at the server through a system property, and a receiver is
 * registered that records loaded and load-failed broadcasts as "userId:action" strings. Each test
 * drives the manager and polls the main looper until the expected events arrive. It then checks
 * the query strings the server received, files written under the app's files directory, the
 * activities started, and the ready and available flags. Teardown stops the manager singleton and
 * the server and clears the property, so every test starts with a new instance and no leftover
 * URL.
 */
package com.beldedor.playablead.business.recommend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.beldedor.playablead.business.AppContext;
import com.beldedor.playablead.scene.models.PlayableAdModel;
import com.beldedor.playablead.scene.view.BeldedorPlayableActivity;
import com.up.ads.UPAdsSdk;
import com.up.ads.core.config.AdConfigManager;
import com.up.ads.uff3f.advertising.ConfigStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class RecommendManagerTest {
    private static final String LOADED = "com.beldedor.playablead.loaded";
    private static final String FAILED = "com.beldedor.playablead.loadFailed";
    private BackendServer server;
    private Application app;
    /**
     * Filled on the main thread by the receiver in broadcast order, so the toString comparisons
     * also check ordering.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        server = BackendServer.start();
        // Sends recommend requests to the local server's recommend path, the same path that
        // recommendQueries filters on.
        System.setProperty(RecommendLoader.URL_PROPERTY, server.url() + "/beldedor/recommend");
        app = RuntimeEnvironment.getApplication();
        AppContext.setContext(app);
        IntentFilter filter = new IntentFilter(LOADED);
        filter.addAction(FAILED);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getStringExtra("userId") + ":" + intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        RecommendManager.getInstance().stop();
        server.stop();
        System.clearProperty(RecommendLoader.URL_PROPERTY);
    }

    private void idleUntil(Callable<Boolean> done) throws Exception {
        // Polls at most 500 times with 10 ms sleeps, about 5 seconds, running queued main-looper
        // work each round. It never fails on timeout, so the assertions that follow report the
        // problem; the final idle flushes work posted after the condition became true.
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> recommendQueries() {
        List<String> queries = new ArrayList<>();
        for (BackendServer.Request r : server.received) {
            if (r.path.equals("/beldedor/recommend")) queries.add(r.query);
        }
        return queries;
    }

    private void loadAndWait(RecommendManager manager, int count) throws Exception {
        // Requests a recommendation for user-1 and waits until at least count events have been
        // recorded.
        manager.showRecommend("user-1", 1, true);
        idleUntil(() -> events.size() >= count);
    }

    @Test
    public void loadBeldedorAdsByManualFetchesPlayableKeepsFilesAndSendsLoaded() throws Exception {
        // Clears the business context, injects the application into the SDK class's static context
        // by reflection, and drops the config manager singleton so that loadConfig starts from the
        // stored config written next.
        AppContext.setContext(null);
        Field context = UPAdsSdk.class.getDeclaredField("sContext");
        context.setAccessible(true);
        context.set(null, app);
        Field config = AdConfigManager.class.getDeclaredField("instance");
        config.setAccessible(true);
        config.set(null, null);
        // The stored config holds one rewarded-video placement whose unit carries sourceId user-1
        // and appKey game. The test expects user-1 in the loaded event and messenger=game in the
        // first recommend query.
        ConfigStore.putValue(app, "up_ads_config", "{\"placements\":[{\"type\":\"REWARDVIDEO\",\"placement\":\"play\","
                + "\"units\":[{\"network\":\"playableads\",\"sourceId\":\"user-1\",\"appKey\":\"game\"}]}]}");
        AdConfigManager.getInstance().loadConfig();

        UPAdsSdk.loadBeldedorAdsByManual();
        idleUntil(() -> events.size() >= 1);
        assertEquals("[user-1:" + LOADED + "]", events.toString());
        assertTrue(recommendQueries().get(0).contains("messenger=game"));
        // The fetched playable is expected to be unpacked into this directory with its html page,
        // stylesheet and a non-empty image, and user-1 is then expected to be available.
        File dir = new File(app.getFilesDir(), "beldedor/tank-rush");
        assertTrue(new File(dir, "index.html").isFile() && new File(dir, "style.css").isFile());
        assertTrue(new File(dir, "tank.svg").length() > 0);
        assertTrue(RecommendManager.getInstance().isAvailable("user-1"));
    }

    @Test
    public void loadFailuresSendLoadFailedOnlyWithoutReadyAd() throws Exception {
        RecommendManager manager = RecommendManager.getInstance();
        // Before init, nothing is sent: 50 ms after the call, the server has received no request.
        manager.showRecommend("user-1", 1, true);
        Thread.sleep(50);
        assertTrue(server.received.isEmpty());
        manager.init("game");
        loadAndWait(manager, 1);
        // The manager is re-initialised with another key, and the server is made to answer 500.
        // User-1 already has a ready ad, so only user-2 gets a load-failed event, and the third
        // query is still expected to carry messenger=game.
        manager.init("other");
        server.route("/beldedor/recommend", r -> new BackendServer.Reply(500, ""));
        manager.showRecommend("user-1", 1, true);
        manager.showRecommend("user-2", 1, true);
        idleUntil(() -> events.size() >= 2);
        assertEquals("[user-1:" + LOADED + ", user-2:" + FAILED + "]", events.toString());
        assertTrue(recommendQueries().get(2).contains("messenger=game"));
        assertTrue(manager.isReady("user-1"));
    }

    @Test
    public void closeRecommendShowsReadyPlayableAndFetchesNext() throws Exception {
        RecommendManager manager = RecommendManager.getInstance();
        manager.init("game");
        // Closing before anything has loaded starts no activity.
        manager.closeRecommend("user-1", 1);
        assertNull(shadowOf(app).getNextStartedActivity());
        loadAndWait(manager, 1);
        assertTrue(manager.isReady("user-1"));

        // With a ready ad, closing consumes it and starts the playable activity. The test builds
        // that activity from the intent and checks that its first content child, a WebView, loaded
        // the file URL of index.html.
        manager.closeRecommend("user-1", 1);
        assertFalse(manager.isReady("user-1"));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(BeldedorPlayableActivity.class.getName(), intent.getComponent().getClassName());
        assertNotNull(app.getPackageManager().resolveActivity(intent, 0));
        BeldedorPlayableActivity activity = Robolectric.buildActivity(BeldedorPlayableActivity.class, intent).setup().get();
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        String html = new File(app.getFilesDir(), "beldedor/tank-rush/index.html").toURI().getPath();
        assertEquals("file://" + html, shadowOf(web).getLastLoadedUrl());

        // Consuming the ad triggers a second fetch, which makes user-1 ready again without a
        // second broadcast; the next close is expected to pass a model named tank-duel.
        idleUntil(() -> manager.isReady("user-1"));
        assertEquals(2, recommendQueries().size());
        assertEquals(1, events.size());
        manager.closeRecommend("user-1", 1);
        PlayableAdModel next = shadowOf(app).getNextStartedActivity().getBundleExtra("playableModelBundle")
                .getParcelable("playableModel");
        assertEquals("tank-duel", next.name);
    }

    @Test
    public void stopClearsManagerOnce() throws Exception {
        RecommendManager manager = RecommendManager.getInstance();
        manager.init("game");
        loadAndWait(manager, 1);
        // After stop, the old instance reports nothing ready or available and sends nothing for a
        // later showRecommend, since only one query is ever received. getInstance then builds a
        // new instance, and a second stop on the old one must leave that new singleton in place.
        manager.stop();
        assertFalse(manager.isReady("user-1"));
        assertFalse(manager.isAvailable("user-1"));
        manager.showRecommend("user-1", 1, true);
        RecommendManager fresh = RecommendManager.getInstance();
        assertNotSame(manager, fresh);
        manager.stop();
        assertSame(fresh, RecommendManager.getInstance());
        assertEquals(1, recommendQueries().size());
    }
}
