/*
 * Sends events through EventReporter to the stub backend, whose URL is set as a system property
 * before UpBaseSdk.init. It decodes the form body to check the event name, the caller's params and
 * the common app fields. A second test makes the backend fail and advances the shadow clock so the
 * reporter's delayed retries run, then counts the attempts.
 */
package com.up.ads.uff3f.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import backend.BackendServer;
import com.up.ads.UpBaseSdk;
import com.up.ads.tool.utils.StringUtils;
import com.up.channel.ChannelConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.net.URLDecoder;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class EventReporterTest {
    private BackendServer backend;

    @Before
    public void setUp() {
        backend = BackendServer.start();
        // Set before init and cleared in tearDown, so the stub endpoint does not outlive this
        // test.
        System.setProperty(ChannelConfig.API_PROPERTY, backend.url());
        UpBaseSdk.init(RuntimeEnvironment.getApplication(), true);
    }

    @After
    public void tearDown() {
        backend.stop();
        System.clearProperty(ChannelConfig.API_PROPERTY);
    }

    @Test
    public void eventReachesBackendWithCommonParams() throws Exception {
        // An event with an empty name is sent first; only one request arrives later, which shows
        // it was dropped.
        EventReporter.getInstance().setEventName("").send();
        HashMap<String, String> params = new HashMap<>();
        params.put("placement", "main");
        EventReporter.getInstance().setEventName("_NEW_IL_CLICK").addHashParams(params).send();

        awaitRequests(1);
        BackendServer.Request req = backend.received.get(0);
        Map<String, String> sent = parse(req.text);
        // The event name goes in __event, caller params under their own keys, and common fields
        // under double-underscore names; the app key is the MD5 of the package name.
        assertEquals("_NEW_IL_CLICK", sent.get("__event"));
        assertEquals("main", sent.get("placement"));
        assertEquals("com.sandbox.tankwar", sent.get("__app_id"));
        assertEquals(StringUtils.getMd5Value("com.sandbox.tankwar"), sent.get("__app_key"));
        assertEquals("gp", sent.get("__channel"));
        assertEquals(32, sent.get("__open_id").length());
        // The query repeats the app id and app key.
        assertEquals("app_id=com.sandbox.tankwar&app_key=" + sent.get("__app_key"), req.query);
        Thread.sleep(200);
        assertEquals("the event without a name is dropped", 1, backend.received.size());
    }

    @Test
    public void failedEventIsRetriedThreeTimes() throws Exception {
        backend.route("/event", r -> new BackendServer.Reply(500, ""));
        EventReporter.getInstance().setEventName("_NEW_RDA_OPENED").send();
        // retries wait 3, 6 and 9 s on the SDK's worker thread
        for (int i = 0; i < 200 && backend.received.size() < 4; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(500));
            Thread.sleep(20);
        }
        awaitRequests(4);
        // Another 30 s brings no fifth request: one send plus three retries.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        Thread.sleep(200);
        assertEquals(4, backend.received.size());
        // The last retry sends the same params as the first attempt.
        assertEquals(parse(backend.received.get(0).text), parse(backend.received.get(3).text));
    }

    private void awaitRequests(int count) throws InterruptedException {
        // Polls up to 250 times at 20 ms, about 5 s, then fails with the count actually received.
        for (int i = 0; i < 250 && backend.received.size() < count; i++) {
            Thread.sleep(20);
        }
        assertFalse("backend got " + backend.received.size(), backend.received.size() < count);
    }

    /**
     * Splits a form-encoded body on & and on the first =, decoding each key and value as UTF-8.
     */
    private static Map<String, String> parse(String query) throws Exception {
        Map<String, String> map = new HashMap<>();
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        return map;
    }
}
