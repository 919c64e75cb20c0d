/*
 * Exercises HttpRequest through a Probe subclass that fixes the base URL, method, retry limit and
 * a single q parameter, and that records each listener callback in a queue as "code result". The
 * tests poll that queue with timeouts and compare the backend's request count, showing which
 * requests were sent and how often an empty reply was retried.
 */
package com.up.ads.net;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import backend.BackendServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    private final BackendServer backend = BackendServer.start();
    /**
     * Filled from the callback's thread; poll with a timeout waits for each entry.
     */
    private final BlockingQueue<String> replies = new LinkedBlockingQueue<>();

    private class Probe extends HttpRequest {
        final String base;
        final boolean post;
        final int retries;
        final Map<String, String> params = new HashMap<>();

        Probe(String base, boolean post, int retries) {
            this.base = base;
            this.post = post;
            this.retries = retries;
            params.put("q", "a b");
            setListener((result, code) -> replies.add(code + " " + result));
        }

        public boolean allowsNullParams() { return false; }
        public String getBaseUrl() { return base; }
        public String getUserAgent() { return "probe"; }
        /**
         * getRetryCount counts the retries already made, so retries=2 allows up to three requests
         * in all.
         */
        public boolean shouldRetry() { return getRetryCount() < retries; }
        public boolean isPost() { return post; }
        public Map getParams() { return params; }
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void getAndPostReachTheCallback() throws Exception {
        // The route echoes method, query and body. A GET carries q in the query, with the space
        // encoded as +, and has an empty body; a POST sends q in the body and has a null query.
        backend.route("/cfg", r -> r.method + " " + r.query + " " + r.body);
        new Probe(backend.url() + "/cfg", false, 0).startRequest();
        assertEquals("200 GET q=a+b ", replies.poll(5, SECONDS));
        new Probe(backend.url() + "/cfg", true, 0).startRequest();
        assertEquals("200 POST null q=a+b", replies.poll(5, SECONDS));

        // An empty base URL sends nothing and calls no listener, so the count stays at two.
        new Probe("", false, 0).startRequest();
        assertNull(replies.poll(300, MILLISECONDS));
        assertEquals(2, backend.received.size());
    }

    @Test
    public void anEmptyReplyIsRetriedWhileTheSubclassAsks() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        // The first two replies are empty; with two retries allowed, the third request gets ok.
        backend.route("/cfg", r -> calls.incrementAndGet() < 3 ? "" : "ok");
        new Probe(backend.url() + "/cfg", false, 2).startRequest();
        assertEquals("200 ok", replies.poll(5, SECONDS));
        assertEquals(3, backend.received.size());

        backend.route("/empty", r -> "");
        // With one retry against a route that is always empty, two more requests arrive, five in
        // all, and no callback fires.
        new Probe(backend.url() + "/empty", false, 1).startRequest();
        assertNull(replies.poll(500, MILLISECONDS));
        assertEquals(5, backend.received.size());
    }
}
