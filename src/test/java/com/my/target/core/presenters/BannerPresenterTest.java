/*
 * Drives the banner presenter inside a set-up activity. load puts the HTML into the WebView.
 * Messages the page posts through the "bannerBridge" JavaScript interface become listener calls,
 * stat pings and error reports sent to a local backend. The close button shows after the banner's
 * delay, or at once for zero. One list records every listener callback for comparison.
 */
package com.my.target.core.presenters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import backend.BackendServer;
import com.my.target.BannerContent;
import com.my.target.ErrorReporter;
import com.my.target.core.models.banners.BannerData;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BannerPresenterTest {
    private final List<String> events = new ArrayList<>();
    private final BackendServer server = BackendServer.start();

    @After
    public void stop() {
        server.stop();
        // Clearing the property keeps later tests from reporting to this stopped server.
        System.clearProperty(ErrorReporter.URL_SETTING);
    }

    private BannerPresenter presenter() {
        // The presenter's view becomes the activity's content, so it is attached and laid out
        // before anything is loaded.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BannerPresenter presenter = BannerPresenter.create(activity);
        presenter.setListener(new BannerPresenterContract.PresenterListener() {
            public void onCloseClick() { events.add("closeClick"); }
            public void onClick(String uri, Context context) { events.add("click " + uri); }
            public void onAdStart(Context context) { events.add("start"); }
            public void onClose() { events.add("close"); }
        });
        activity.setContentView(presenter.getView());
        return presenter;
    }

    /**
     * Invokes the bridge method reflectively, as page script would; setAccessible allows this for
     * a class that is not public. Idling the main looper then lets the presenter handle the
     * message.
     */
    private static void fromPage(WebView web, String json) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("bannerBridge");
        Method post = bridge.getClass().getMethod("postMessage", String.class);
        post.setAccessible(true);
        post.invoke(bridge, json);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loadShowsHtmlAndHandlesPageMessages() throws Exception {
        server.route("/stat", r -> "");
        server.route("/err", r -> "");
        // Error reports are posted to the URL held in this system property.
        System.setProperty(ErrorReporter.URL_SETTING, server.url() + "/err");
        BannerPresenter presenter = presenter();
        ViewGroup root = (ViewGroup) presenter.getView();
        WebView web = (WebView) root.getChildAt(0);
        View close = root.getChildAt(1);

        // The third BannerData value, 2, is matched by the 2100 ms idle at the end, after which
        // the close button shows. Until then it stays hidden.
        presenter.load(new BannerContent(new JSONObject("{\"id\":\"b1\"}"), "<p>ad</p>"), new BannerData("b1", null, 2f));
        assertEquals("<p>ad</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
        assertEquals(View.GONE, close.getVisibility());

        // onReady makes the presenter send a fullscreen message into the page, and pause sends a
        // pause message.
        fromPage(web, "{\"type\":\"onReady\"}");
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("\"type\":\"fullscreen\""));
        presenter.pause();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("\"type\":\"pause\""));

        fromPage(web, "{\"type\":\"onAdClick\",\"url\":\"" + server.url() + "/land\"}");
        fromPage(web, "{\"type\":\"onStat\",\"stats\":[\"" + server.url() + "/stat?n=1\",\"" + server.url() + "/stat?n=2\"]}");
        // The page error closes the banner and also produces a POST to the error URL.
        fromPage(web, "{\"type\":\"onError\",\"error\":\"boom\"}");
        assertEquals(Arrays.asList("click " + server.url() + "/land", "close"), events);

        // The stat and error requests arrive asynchronously, so the server's log is polled for up
        // to five seconds until it holds three requests.
        for (int i = 0; i < 100 && server.received.size() < 3; i++) {
            Thread.sleep(50);
        }
        List<String> got = new ArrayList<>();
        for (BackendServer.Request r : server.received) {
            got.add(r.method + " " + r.path + " " + r.query);
        }
        // The POST has no query string, so it is listed as null.
        assertTrue(got.toString(), got.containsAll(Arrays.asList("GET /stat n=1", "GET /stat n=2", "POST /err null")));
        String report = server.received.stream().filter(r -> r.path.equals("/err")).findFirst().get().body;
        // The report must carry the error text and the banner's id.
        assertTrue(report, report.contains("JS error: boom") && report.contains("\"bannerId\":\"b1\""));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(View.VISIBLE, close.getVisibility());
    }

    @Test
    public void closeButtonRulesAndMissingContent() throws Exception {
        BannerPresenter presenter = presenter();
        View close = ((ViewGroup) presenter.getView()).getChildAt(1);
        // resume before any load has no close deadline to honour
        presenter.resume();
        assertEquals(View.GONE, close.getVisibility());

        // Content without JSON makes the presenter close at once, and the button stays hidden.
        presenter.load(new BannerContent(null, "<p>ad</p>"), new BannerData("b2", null, 0f));
        assertEquals(Arrays.asList("close"), events);
        assertEquals(View.GONE, close.getVisibility());

        // A zero delay shows the button immediately, and clicking it reports closeClick.
        presenter.load(new BannerContent(new JSONObject(), "<p>ad</p>"), new BannerData("b3", null, 0f));
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertEquals(Arrays.asList("close", "closeClick"), events);
    }
}
