/*
 * Robolectric tests that drive the ad SDK's backend requests against a local BackendServer and
 * check both the callbacks and the requests the server recorded. The requests covered are the EU
 * check, consent upload, AB config, online and rank config, auction and bidding, debug reports,
 * host reachability, and customer and open ids. setUp starts the server, drains stale main-looper
 * work and resets SDK statics so that each test runs like a fresh domestic process; tearDown
 * restores the host list and stops the server. The helpers search backend.received for requests to
 * a path and parse form bodies. Answer wraps a callback and asserts that it was called exactly
 * once, using waitFor polling and a short sleep so that a late second reply is caught.
 */
package com.up.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testenv.SdkTestEnv.resetSdk;
import static testenv.SdkTestEnv.setStatic;
import static testenv.SdkTestEnv.startBackend;
import static testenv.SdkTestEnv.stopBackend;
import static testenv.SdkTestEnv.waitFor;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import backend.BackendServer;

import com.sm.up.decode.UpDecode;
import com.android.vending.billing.PlayStoreBilling;
import com.up.ads.abtest.AbTestManager;
import com.up.ads.abtest.CountryCodeHelper;
import com.up.ads.abtest.HttpRequest;
import com.up.ads.abtest.callback.Callback;
import com.up.ads.remote.RankInfo;
import com.up.ads.report.AdsReporter;
import com.up.ads.strings.AdKeys;
import com.up.ads.tool.AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum;
import com.up.ads.tool.analysis.AdCore;
import com.up.ads.uff3f.advertising.ConfigStore;
import com.up.ads.uff3f.advertising.EventReporter;
import com.up.ads.uff3f.decode.CharsetConfig;
import com.up.ads.unity.BaseProxy;
import com.up.ads.unity.PolyProxy;
import com.up.channel.UpAnalysis;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import start.AppStart;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/** The ad SDK's backend calls against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BackendJobsTest {
    /**
     * Started anew for each test; its received list of requests is what uploads, count, lastTo and
     * abForm search.
     */
    private BackendServer backend;
    private Application app;
    /**
     * Saved copy of the static host list, because reachableHostAnswersAndTotalFailureIsToldOnce
     * replaces it and statics outlive a test.
     */
    private String[] hosts;

    @Before
    public void setUp() throws Exception {
        backend = startBackend();
        app = RuntimeEnvironment.getApplication();
        // A bind to the advertising-id service that an earlier test's worker made after that test
        // ended may have queued its null binder before TestApplication declared it unbindable.
        for (int i = 0; i < 3; i++) {
            try {
                shadowOf(Looper.getMainLooper()).idle();
            } catch (NullPointerException stale) {
                // AdIdFetcher cannot take a null binder
            }
        }
        hosts = CountryCodeHelper.countryCodeUrls;
        // Statics outlive a test in Robolectric's sandbox: start each test as a fresh process
        // of the domestic build (no wait for an advertising id).
        resetSdk();
        UPAdsSdk.setDebuggable(false);
        // A null context is what biddingAndAuctionPostTheirForms uses for "no user id yet", so
        // each test begins from that state.
        setStatic(UpBaseSdk.class, "sContext", null);
        setStatic(UpBaseSdk.class, "sIsForeign", false);
        setStatic(AdCore.class, "customerId", "");
        EventReporter.commonParams.clear();
        // Cleared by reflection so that getAbtConfig("default") starts out null, as
        // abConfigIsConfiguredAndReadBack asserts first.
        setField(AbTestManager.getInstance(""), "abConfig", null);
    }

    @After
    public void tearDown() {
        // Puts back the hosts saved in setUp, so the next test sees the original list.
        CountryCodeHelper.countryCodeUrls = hosts;
        UPAdsSdk.setDebuggable(false);
        AdsReporter.setEnabled(false);
        stopBackend(backend);
    }

    @Test
    public void euCheckFromUnityAnswersOnce() throws Exception {
        // Each askEu call must yield exactly one Unity message: not EU by default, EU once the
        // config says is_eu 1, and not EU again for an HTML body, a 503 and no network.
        AppStart.launch(new PlayStoreBilling(app));
        assertEquals("user_not_is_european_union", askEu());
        backend.route("/sdk/config", r -> "{\"code\":200,\"data\":{\"is_eu\":1}}");
        assertEquals("user_is_european_union", askEu());
        backend.route("/sdk/config", r -> "<html>busy</html>");
        assertEquals("user_not_is_european_union", askEu());
        backend.route("/sdk/config", r -> new BackendServer.Reply(503, ""));
        assertEquals("user_not_is_european_union", askEu());
        setOnline(false);
        assertEquals("user_not_is_european_union", askEu());
    }

    @Test
    public void consentStatusIsUploadedAndValidationFlagsStored() throws Exception {
        // The first accepted status is uploaded as one /gdpr request whose query carries tab=.
        UPAdsSdk.updateAccessPrivacyInfoStatus(app, UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusAccepted);
        waitFor(() -> uploads() == 1);
        assertTrue(lastTo("/gdpr").query, lastTo("/gdpr").query.startsWith("app_id=" + app.getPackageName() + "&channel=gp&"));
        // The same status again is expected to add no upload: the count only reaches 2 after the
        // init call below, and stays there at the end.
        UPAdsSdk.updateAccessPrivacyInfoStatus(app, UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusAccepted);

        // The server holds status 0: flags stored, the local status 1 uploaded.
        UPAdsSdk.initAccessPrivacyInfoStatus(app);
        waitFor(() -> uploads() == 2);
        assertTrue(lastTo("/gdpr").query.endsWith("tab=1"));
        assertFalse(ConfigStore.getBoolean(app, CharsetConfig.validatedKey));
        assertTrue(ConfigStore.getBoolean(app, CharsetConfig.deviceInfoKey));

        // The server's status equals the local one: flags stored, nothing uploaded.
        backend.route("/gdpr", r -> "{\"code\":200,\"data\":{\"need_validated\":1,\"device_info\":1,"
                + "\"ext\":\"tcf_v2\",\"m_status\":1}}");
        UPAdsSdk.initAccessPrivacyInfoStatus(app);
        waitFor(() -> "tcf_v2".equals(ConfigStore.getValue(app, CharsetConfig.validationExtKey)));
        assertTrue(ConfigStore.getBoolean(app, CharsetConfig.validatedKey));
        // Gives a late upload time to arrive before the count is checked again.
        Thread.sleep(200);
        assertEquals(2, uploads());
    }

    @Test
    public void abConfigIsConfiguredAndReadBack() throws Exception {
        assertNull(UPAdsSdk.getAbtConfig("default"));
        // Two first calls at once before init: one request thread starts, the other call starts nothing.
        Answer<String> early = new Answer<>();
        Thread[] callers = new Thread[2];
        // Holding the class monitor makes both callers block on entry to getAbtConfig; once both
        // are BLOCKED, leaving this block lets them race from the same point.
        synchronized (HttpRequest.class) {
            for (int i = 0; i < 2; i++) {
                callers[i] = new Thread(() -> {
                    try {
                        HttpRequest.getAbtConfig(app, "early", false, 0, "", "", 0, null, early);
                    } catch (Throwable t) {
                        early.got.add(t);
                    }
                });
                callers[i].start();
            }
            for (Thread caller : callers) {
                while (caller.getState() != Thread.State.BLOCKED) Thread.sleep(5);
            }
        }
        // Both callers return before init, so the one reply must come after start() inits the SDK.
        for (Thread caller : callers) caller.join();
        Activity activity = start();
        early.get();
        // Waits for a possible second reply before asserting that only one came.
        Thread.sleep(300);
        assertEquals(early.got.toString(), 1, early.got.size());
        // The Unity entry posts an AB form for group game42; its JSON field carries the two items
        // e1 and e2.
        BaseProxy.initAbtConfigJson("game42", true, 2, "gp", "1.0", 5, "{\"array\":[\"e1\",\"e2\"]}");
        waitFor(() -> abForm("game42") != null);
        assertEquals(2, new JSONObject(abForm("game42").get(AdKeys.KEY_JSON)).getJSONArray(AdKeys.KEY_ITEMS).length());
        waitFor(() -> UPAdsSdk.getAbtConfig("default") != null);
        // "a" is the group the server's default AB config answers for "default".
        assertEquals("a", UPAdsSdk.getAbtConfig("default").getString("group"));
        assertEquals(UPAdsSdk.getAbtConfig("default").toString(), UPAdsSdk.getAbtConfigString("default"));
        assertNull(UPAdsSdk.getAbtConfigString(""));

        // A request it cannot build answers once, and sends nothing.
        Answer<String> bad = new Answer<>();
        // A null context leaves no request to build, so the callback fails once and no form for
        // "broken" is posted.
        HttpRequest.getAbtConfig(null, "broken", false, 0, "", "", 0, null, bad);
        assertEquals("failed", bad.get());
        assertNull(abForm("broken"));

        // With the disable flag stored, the string getter answers null even though a config was
        // read.
        ConfigStore.putBoolean(activity, UPAdsSdk.KEY_ADS_ABTEST_DISENALBE, true);
        assertNull(UPAdsSdk.getAbtConfigString("default"));
    }

    @Test
    public void onlineAndRankConfigReachTheirCallbacks() throws Exception {
        Activity activity = start();
        Answer<String> online = new Answer<>();
        HttpRequest.getOnlineConfig(online);
        assertEquals("dex_v1", online.get());
        // The form posted to /online/config names the Android platform.
        assertEquals(CharsetConfig.PLATFORM_ANDROID, parse(lastTo("/online/config").text).get(CharsetConfig.KEY_PLATFORM));
        File saved = new File(activity.getFilesDir(), AdKeys.FILE_ONLINE_CONFIG);
        // The saved file is decoded with UpDecode and both sides are passed through JSONObject, so
        // only content is compared and formatting is ignored.
        assertEquals(new JSONObject(read("online_config.json")).toString(),
                new JSONObject(UpDecode.decodeTextForString(new String(Files.readAllBytes(saved.toPath())), null)).toString());

        Answer<String> check = new Answer<>();
        HttpRequest.checkOnlineConfig(check);
        assertEquals("online_v3", check.get());

        Answer<RankInfo> rank = new Answer<>();
        HttpRequest.getRankConfig(rank);
        assertEquals("https://ranks.upads.example/weekly", ((RankInfo) rank.get()).rankUrl);

        // A body whose code field is 500 counts as a failure for both the config and the check
        // call.
        backend.route("/online/config", r -> "{\"code\":500,\"data\":\"down\"}");
        backend.route("/online/check", r -> "{\"code\":500,\"data\":\"down\"}");
        Answer<String> failed = new Answer<>();
        HttpRequest.getOnlineConfig(failed);
        assertEquals("failed", failed.get());
        Answer<String> failedCheck = new Answer<>();
        HttpRequest.checkOnlineConfig(failedCheck);
        assertEquals("failed", failedCheck.get());
        // A non-JSON body on /ranks also ends in one "failed" answer.
        backend.route("/ranks", r -> "<html>busy</html>");
        Answer<RankInfo> failedRank = new Answer<>();
        HttpRequest.getRankConfig(failedRank);
        assertEquals("failed", failedRank.get());
    }

    @Test
    public void biddingAndAuctionPostTheirForms() throws Exception {
        Activity activity = start();
        Answer<String> sdk = new Answer<>();
        HttpRequest.callAuctionSdk(activity, "req-1", "pl-1", "inter", sdk);
        assertEquals("admob:1.25", sdk.get());
        // For /cb the request id goes in the body, and the placement and type end the query.
        assertEquals("req-1", lastTo("/cb").body);
        assertTrue(lastTo("/cb").query.endsWith("&placement=pl-1&type=inter"));

        Answer<String> auction = new Answer<>();
        HttpRequest.callAuction(activity, new ArrayList<>(Arrays.asList("a", "b")), auction);
        assertEquals(read("auc.json"), auction.get());
        // The auction's request ids are posted comma-joined under reqs.
        assertEquals("reqs=a,b", lastTo("/auc").body);

        Answer<String> bid = new Answer<>();
        HttpRequest.newBiddingFromServer("auc-1", "req-2", bid);
        // Compared through JSONObject so that key spacing in the reply does not matter.
        assertEquals(new JSONObject("{\"winner\":\"admob\",\"price\":1.25}").toString(), bid.get());
        Map<String, String> form = parse(lastTo("/bidding").text);
        assertEquals("auc-1", form.get(AdKeys.KEY_AUCTION));
        assertEquals("req-2", form.get(AdKeys.KEY_REQ_ID));

        // No user id yet: nothing is sent and nobody is told.
        setStatic(UpBaseSdk.class, "sContext", null);
        Answer<String> none = new Answer<>();
        HttpRequest.callAuctionSdk(activity, "req-3", "pl-1", "inter", none);
        HttpRequest.callAuction(activity, new ArrayList<>(Arrays.asList("c")), none);
        // Gives any request that was wrongly sent time to arrive; the counts must stay at the one
        // call made earlier.
        Thread.sleep(900);
        assertTrue(none.got.isEmpty());
        assertEquals(1, count("/cb"));
        assertEquals(1, count("/auc"));
    }

    @Test
    public void debugReportsGoInBatchesAndRetryWhenOnline() throws Exception {
        // Both reporter statics are reset so a new worker starts with these tests' settings.
        setStatic(AdsReporter.class, "reportState", -1);
        setStatic(AdsReporter.class, "worker", null);
        // Reporting on without the ad SDK's init, so that only these events are queued.
        setStatic(UPAdsSdk.class, "sContext", app);
        UpBaseSdk.init(app, false);
        AdsReporter.setEnabled(true);
        AtomicInteger posts = new AtomicInteger();
        // Posts 1, 3 and 4 succeed; post 2 takes the device offline and fails with 500, so the
        // reporter must hold that batch and resend it once it is online again.
        backend.route("/adinforeport", r -> {
            if (posts.incrementAndGet() != 2) return "{\"code\":200}";
            setOnline(false);
            return new BackendServer.Reply(500, "");
        });
        for (int i = 0; i < 20; i++) {
            AdsReporter.createEvent("ev" + i, "v", "tok", null);
        }
        // Each poll moves the clock 500 ms so that the reporter's timed sends can fire.
        waitFor(() -> {
            ShadowSystemClock.advanceBy(Duration.ofMillis(500));
            return posts.get() == 2;
        });
        // Going online only helps once the reporter has registered for connectivity changes, so
        // the broadcast waits for that receiver.
        waitFor(() -> shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(w -> w.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION)));
        setOnline(true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> {
            ShadowSystemClock.advanceBy(Duration.ofMillis(500));
            return posts.get() == 4;
        });

        List<BackendServer.Request> sent = backend.received.stream()
                .filter(r -> r.path.equals("/adinforeport")).collect(Collectors.toList());
        // The third post is the retry of the failed second batch, with an identical body.
        assertEquals(sent.get(1).body, sent.get(2).body);
        List<String> names = new ArrayList<>();
        // Batches 0, 2 and 3 hold 1, 16 and 4 events: sdk_init, then ev0 to ev15, then ev16 to
        // ev19, which gives 21 names in order.
        for (int i : new int[]{0, 2, 3}) {
            JSONObject batch = new JSONObject(sent.get(i).body);
            assertEquals(app.getPackageName(), batch.getJSONObject("basic_id").getString("pkg"));
            JSONArray events = batch.getJSONArray(AdKeys.eventsKey);
            assertEquals(i == 0 ? 1 : i == 2 ? 16 : 4, events.length());
            for (int e = 0; e < events.length(); e++) {
                names.add(events.getJSONObject(e).getString(AdKeys.nameKey));
            }
        }
        assertEquals("sdk_init", names.get(0));
        assertEquals("ev0", names.get(1));
        assertEquals("ev19", names.get(20));
    }

    @Test
    public void debugEntriesFromUnityReachOnlineReports() throws Exception {
        setStatic(AdsReporter.class, "reportState", -1);
        setStatic(AdsReporter.class, "worker", null);
        UPAdsSdk.setDebuggable(true);
        AppStart.launch(new PlayStoreBilling(app));
        PolyProxy.iniSDK("GameObj", "OnAdEvent");
        // Reports are made only after both ad types are ready, so the show and close entries have
        // loaded ads to refer to.
        waitFor(() -> PolyProxy.isInterstitialReady("level_end") && PolyProxy.isRewardReady());
        PolyProxy.reportILShowDid("level_end", "admob");
        PolyProxy.reportILClose("level_end", "admob");
        PolyProxy.reportRDRewardClose("default");
        List<String> names = new ArrayList<>();
        // Each pass advances the clock and rebuilds the names from every report received, until
        // the three Unity entries have all arrived.
        waitFor(() -> {
            ShadowSystemClock.advanceBy(Duration.ofMillis(500));
            names.clear();
            for (BackendServer.Request r : backend.received) {
                JSONArray events = r.path.equals("/adinforeport") ? new JSONObject(r.body).getJSONArray(AdKeys.eventsKey) : new JSONArray();
                for (int e = 0; e < events.length(); e++) names.add(events.getJSONObject(e).getString(AdKeys.nameKey));
            }
            return names.containsAll(Arrays.asList("show", "close", "rd reward close"));
        });
        assertEquals("sdk_init", names.get(0));
    }

    @Test
    public void reachableHostAnswersAndTotalFailureIsToldOnce() throws Exception {
        // Host i gets path /ping i, so each host can be routed separately.
        String[] urls = new String[6];
        for (int i = 0; i < 6; i++) {
            urls[i] = "https://region" + i + ".upads.example/ping" + i;
        }
        CountryCodeHelper.countryCodeUrls = urls;
        // A "False" body from host 2 makes the check answer false.
        backend.route("/ping2", r -> "False: closed");
        Answer<Boolean> closed = new Answer<>();
        HttpRequest.checkHostsReachable(closed);
        assertEquals(false, closed.get());
        // With /ping2's route returning null and /ping4 answering ok, the check answers true.
        backend.route("/ping4", r -> "ok");
        backend.route("/ping2", r -> null);
        Answer<Boolean> open = new Answer<>();
        HttpRequest.checkHostsReachable(open);
        assertEquals(true, open.get());

        // With every route returning null, the check fails and says so once.
        backend.route("/ping4", r -> null);
        Answer<Boolean> none = new Answer<>();
        HttpRequest.checkHostsReachable(none);
        assertEquals("failed", none.get());
    }

    @Test
    public void customerIdAndOpenIdReachAnalytics() throws Exception {
        Activity activity = start();
        BaseProxy.setCustomerId("cust-7");
        // An empty id does not replace the customer id already set.
        BaseProxy.setCustomerId("");
        assertEquals("cust-7", UpAnalysis.getCustomerId());
        String openId = UPAdsSdk.getOpenId(activity);
        assertEquals(32, openId.length());
        assertEquals(openId, UpAnalysis.getOpenId(activity));

        // The AB form carries both the customer id and the open id read back above.
        UPAdsSdk.initAbtConfigJson("game7", false, 0, "", "", -1, null);
        waitFor(() -> abForm("game7") != null);
        assertEquals("cust-7", abForm("game7").get(AdKeys.KEY_USER_ID));
        assertEquals(openId, abForm("game7").get(AdKeys.KEY_OPEN_ID));
    }

    /**
     * Builds a visible activity and inits the SDK in the domestic zone on it.
     */
    private Activity start() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UPAdsSdk.init(activity, UPAdsSdk.UPAdsGlobalZone.UPAdsGlobalZoneDomestic);
        return activity;
    }

    /**
     * The log is cleared first so only this call's message is counted; the JSON is taken from
     * after the first '(' up to the final character, and its event field is returned.
     */
    private String askEu() throws Exception {
        ShadowLog.clear();
        PolyProxy.isEuropeanUnionUser("GameObj", "OnAdEvent");
        waitFor(() -> !unity().isEmpty());
        Thread.sleep(100);
        List<String> got = unity();
        assertEquals(got.toString(), 1, got.size());
        String json = got.get(0).substring(got.get(0).indexOf('(') + 1, got.get(0).length() - 1);
        return new JSONObject(json).getString(AdKeys.KEY_EVENT);
    }

    /**
     * Only Unity-tag log lines that start with UnitySendMessage count as messages to the game.
     */
    private static List<String> unity() {
        return ShadowLog.getLogsForTag("Unity").stream().map(l -> l.msg)
                .filter(m -> m.startsWith("UnitySendMessage")).collect(Collectors.toList());
    }

    /**
     * Only /gdpr requests whose query carries tab= count as uploads.
     */
    private long uploads() {
        return backend.received.stream().filter(r -> r.path.equals("/gdpr") && r.query.contains("tab=")).count();
    }

    private long count(String path) {
        return backend.received.stream().filter(r -> r.path.equals(path)).count();
    }

    /**
     * Scans every request and returns the latest one to that path, or null if there is none.
     */
    private BackendServer.Request lastTo(String path) {
        BackendServer.Request last = null;
        for (BackendServer.Request r : backend.received) {
            if (r.path.equals(path)) last = r;
        }
        return last;
    }

    /** The AB-config form posted for that AB group, or null. */
    private Map<String, String> abForm(String group) throws Exception {
        // Returns the earliest matching form in arrival order.
        for (BackendServer.Request r : backend.received) {
            Map<String, String> form = r.path.equals("/abtest/config") ? parse(r.body) : null;
            if (form != null && group.equals(form.get(AdKeys.KEY_AB_GROUP))) return form;
        }
        return null;
    }

    /**
     * Online installs a connected Wi-Fi network; offline removes the active network altogether.
     */
    private void setOnline(boolean online) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(online
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * Splits on '&' and then on the first '=' only, URL-decoding both sides; a pair without '='
     * maps to "", and a repeated key keeps its last value, so "a=1&b&a=2" gives {a=2, b=}.
     */
    private static Map<String, String> parse(String query) throws Exception {
        Map<String, String> map = new HashMap<>();
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return map;
    }

    /**
     * Reads a file under BackendServer.FILES as UTF-8 text.
     */
    private static String read(String file) throws Exception {
        return new String(Files.readAllBytes(new File(BackendServer.FILES, file).toPath()), "UTF-8");
    }

    private static void setField(Object target, String name, Object value) throws Exception {
        // Only fields declared on the object's own class are found, not inherited ones.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** One request's answer: the result, or "failed"; get() checks it came exactly once. */
    static class Answer<T> implements Callback<T> {
        /**
         * Callbacks arrive on other threads while the test thread polls, so the list is
         * copy-on-write.
         */
        final List<Object> got = new CopyOnWriteArrayList<>();

        @Override
        public void onSuccess(T result) {
            got.add(result);
        }

        @Override
        public void onFailed(Exception e) {
            got.add("failed");
        }

        /**
         * Waits for the first answer, then sleeps 100 ms so that a second one would be seen before
         * exactly one is asserted.
         */
        Object get() throws Exception {
            waitFor(() -> !got.isEmpty());
            Thread.sleep(100);
            assertEquals(got.toString(), 1, got.size());
            return got.get(0);
        }
    }
}
