/*
 * Drives the fetcher against a local backend server. A Source makes a GET, a Config makes a POST
 * with a body, and execute followed by deliver hands the Target either the content or a failure
 * callback carrying a code. One fetcher is reused over several URLs. This shows that a failure's
 * code does not carry over to the next run and that a success after failures still delivers its
 * content.
 */
package com.mivodor.fetch;

import static org.junit.Assert.assertEquals;

import backend.BackendServer;
import com.mivodor.request.Target;
import com.mivodor.request.api.Config;
import com.mivodor.request.api.RequestTask;
import com.mivodor.request.api.Source;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HttpFetcherTest {
    private final BackendServer server = BackendServer.start();
    private final List<String> results = new ArrayList<>();
    private final Target target = new Target() {
        public void onSuccess(String content) { results.add("ok " + content); }
        public void onFailure(RequestTask.Callback callback) { results.add("fail " + callback.getCode()); }
    };

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Both steps run on the test thread: execute does the request, then deliver passes its result
     * to the target.
     */
    private void run(HttpFetcher fetcher) {
        fetcher.execute();
        fetcher.deliver();
    }

    @Test
    public void getAndPostDeliverTheBody() {
        // The body "a\nb" arrives as "ab", so line breaks are dropped from the delivered content.
        server.route("/page", r -> "a\nb");
        server.route("/post", r -> "got " + r.body);
        HttpFetcher get = new HttpFetcher();
        get.setSource(new Source(server.url() + "/page", target));
        run(get);
        HttpFetcher post = new HttpFetcher();
        post.setConfig(new Config(server.url() + "/post", "x=1", target));
        run(post);
        assertEquals(List.of("ok ab", "ok got x=1"), results);
    }

    @Test
    public void failuresGiveTheirCodesAndDoNotStick() {
        // A second server is started and stopped at once, which yields a URL whose port has
        // nothing listening.
        BackendServer closed = BackendServer.start();
        String closedUrl = closed.url() + "/page";
        closed.stop();
        server.route("/page", r -> "fine");
        server.route("/broken", r -> new BackendServer.Reply(500, "oops"));
        HttpFetcher fetcher = new HttpFetcher();
        // Expected codes: 4 for an unrouted path, 5 for a string that is not a URL, 6 for the
        // closed port, and 6 again for a 500 reply.
        for (String url : new String[] {server.url() + "/missing", "not a url", closedUrl, server.url() + "/page",
                server.url() + "/broken"}) {
            fetcher.setSource(new Source(url, target));
            run(fetcher);
        }
        HttpFetcher post = new HttpFetcher();
        post.setConfig(new Config(server.url() + "/broken", "x=1", target));
        run(post);
        // a 500 is a failure, not the content of the run before
        assertEquals(List.of("fail 4", "fail 5", "fail 6", "ok fine", "fail 6", "fail 6"), results);
    }
}
