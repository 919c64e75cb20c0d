/*
 * Robolectric tests of the list and single exit ads, the more-apps web page, Unity back press and
 * icon ads, with the game launched through AppStart and the SDK started through PolyProxy.iniSDK.
 * setUp resets the listed singletons and waits until the registry holds two offers and every file
 * has downloaded, then clears the log so that each test sees only its own Unity messages. Tests
 * drive the adapters directly or through PolyProxy, then build each started screen by hand from
 * its recorded intent. They check views found by resource name, the callback events in events, and
 * the click-tracking requests the backend received.
 */
package com.up.ads.adapter.exit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testenv.SdkTestEnv.idle;
import static testenv.SdkTestEnv.resetSdk;
import static testenv.SdkTestEnv.setStatic;
import static testenv.SdkTestEnv.startBackend;
import static testenv.SdkTestEnv.stopBackend;
import static testenv.SdkTestEnv.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import com.android.vending.billing.PlayStoreBilling;
import com.up.ads.adapter.exit.inner.ExitAdCallback;
import com.up.ads.adapter.exit.inner.UPAppsAdsActivity;
import com.up.ads.adapter.exit.inner.list.UPInnerListExitAdActivity;
import com.up.ads.adapter.exit.inner.single.UPInnerSingleExitAdActivity;
import com.up.ads.adapter.exit.loader.ExitAdapter;
import com.up.ads.adapter.exit.loader.InnerListExitAdapter;
import com.up.ads.adapter.exit.loader.InnerSingleExitAdapter;
import com.up.ads.adapter.unit.AdConfig;
import com.up.ads.adapter.unit.AdInfo;
import com.up.ads.core.config.AdConfigManager;
import com.up.ads.core.config.AdConfigRegistry;
import com.up.ads.file.FilePaths;
import com.up.ads.file.ResourceDownloader;
import com.up.ads.loader.AdCallback;
import com.up.ads.loader.LoadManager;
import com.up.ads.strings.AdKeys;
import com.up.ads.uff3f.advertising.ConfigStore;
import com.up.ads.uff3f.advertising.EventReporter;
import com.up.ads.unity.BackPressManager;
import com.up.ads.unity.IconAdManager;
import com.up.ads.unity.PolyProxy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import start.AppStart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Exit ads, the more-apps page, back press and icon ads, with the SDK started from Unity. */
@RunWith(RobolectricTestRunner.class)
public class ExitAdsTest {
    private BackendServer backend;
    private Activity game;
    /**
     * Shared singleton that tests change in place: offer weights, the app name and the offer list
     * itself.
     */
    private AdConfigRegistry registry;
    /**
     * Appended by recorder() across every screen a test opens, so one list shows the whole
     * sequence.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        backend = startBackend();
        // Resets the statics of these classes so each test preloads and downloads from scratch.
        resetSdk(ResourceDownloader.class, LoadManager.class, InnerListExitAdapter.class, InnerSingleExitAdapter.class,
                BackPressManager.class, IconAdManager.class);
        game = AppStart.launch(new PlayStoreBilling(RuntimeEnvironment.getApplication())).get();
        PolyProxy.iniSDK("GameObj", "OnAdEvent");
        registry = AdConfigRegistry.getInstance();
        // Downloads run in turn: the main package first, offer2's third image last.
        waitFor(() -> registry.getAds().size() == 2 && registry.mainUrl.equals(ConfigStore.getValue(game, AdKeys.KEY_UNZIPPED_URL))
                && FilePaths.getResourceFile(registry.getAds().get(1).url3).length() == registry.getAds().get(1).size3);
        // Drops setup's log lines so Unity checks see only the test's own messages.
        ShadowLog.clear();
    }

    @After
    public void tearDown() {
        stopBackend(backend);
    }

    @Test
    public void listExitAdLoadsByWeightShowsRowsAndReportsEachWayOut() throws Exception {
        setStatic(InnerListExitAdapter.class, "instance", null); // unloaded, apart from the preloaded one
        ExitAdapter adapter = InnerListExitAdapter.getInstance();
        AdConfig unit = unit("exit_inner_list");
        // A count of 1 makes the loaded list hold a single offer, as the one row below shows.
        unit.count = 1;
        AdConfig same = new AdConfig(unit.adType);
        same.network = unit.network;
        // A fresh config with the same type and network collapses with unit in a set.
        assertEquals(1, new HashSet<>(Arrays.asList(unit, same)).size());
        adapter.setConfig(unit);
        // Offer1 gets weight 0 and offer2 weight 1, so the load must pick offer2.
        weights(0, 1);
        List<String> loads = new ArrayList<>();
        adapter.load(loadCallback(loads));
        assertEquals("[loaded exit_inner_list]", loads.toString());
        // Weights are swapped after loading; the screen must still show offer2, proving that show
        // uses the loaded pick instead of drawing again.
        weights(1, 0);
        adapter.setExitAdCallback(recorder());
        adapter.show();

        // The screen shows the loaded pick: offer2 alone (weight 0 never wins), with its icon.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(UPInnerListExitAdActivity.class, intent).setup().get();
        ListView list = (ListView) find(screen, "ad_inner_exit_list_list");
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Block Town", ((TextView) find(row, "ad_inner_exit_list_item_title")).getText().toString());
        // The row's icon is offer2's downloaded 4-pixel-wide image.
        assertEquals(4, bitmap((ImageView) find(row, "ad_inner_exit_list_item_icon")).getWidth());

        // The free button opens offer2's landing page and tracks a click with query o=2.
        find(row, "ad_inner_exit_list_item_free").performClick();
        assertClickedThrough(screen, registry.getAds().get(1), "o=2");
        find(screen, "ad_inner_exit_list_button_more").performClick();
        assertEquals(UPAppsAdsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        find(screen, "ad_inner_exit_list_button_yes").performClick();
        assertTrue(screen.isFinishing());
        // Each screen is rebuilt from the same intent; cancel, close and back each add impression,
        // cancel, closed.
        for (String way : new String[] {"cancel", "close", "back"}) {
            ActivityController<UPInnerListExitAdActivity> next = Robolectric.buildActivity(UPInnerListExitAdActivity.class, intent).setup();
            if (way.equals("back")) {
                next.get().onBackPressed();
            } else {
                find(next.get(), way.equals("close") ? "ad_inner_exit_list_close" : "ad_inner_exit_list_button_cancel").performClick();
            }
            assertTrue(next.get().isFinishing());
            next.destroy();
        }
        // The first screen gives impression, shown, more, clicked; yes adds no event; the three
        // rebuilt screens add the rest.
        assertEquals("[impression, shown, more, clicked, impression, cancel, closed, impression, cancel, closed,"
                + " impression, cancel, closed]", events.toString());

        // With no offers the load fails.
        registry.getAds().clear();
        adapter.load(loadCallback(loads));
        assertEquals("[loaded exit_inner_list, error exit_inner_list]", loads.toString());
    }

    @Test
    public void singleExitAdShowsImageForOrientationAndTracksTap() throws Exception {
        setStatic(InnerSingleExitAdapter.class, "instance", null);
        ExitAdapter adapter = InnerSingleExitAdapter.getInstance();
        adapter.setConfig(unit("exit_inner_single"));
        weights(0, 1);
        List<String> loads = new ArrayList<>();
        adapter.load(loadCallback(loads));
        assertEquals("[loaded exit_inner_single]", loads.toString());
        weights(1, 0);
        adapter.setExitAdCallback(recorder());
        adapter.show();

        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<UPInnerSingleExitAdActivity> controller = Robolectric.buildActivity(UPInnerSingleExitAdActivity.class, intent).setup();
        Activity screen = controller.get();
        // Portrait: offer2's 6x10 image; turned to landscape: its 10x6 image, same screen, no new impression.
        assertEquals(10, bitmap((ImageView) find(screen, "ad_inner_exit_single_image")).getHeight());
        Configuration land = new Configuration(screen.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(land);
        // The controller keeps the same activity instance across the change, so the screen handles
        // the rotation itself.
        assertEquals(screen, controller.get());
        // In landscape the image is the 10x6 one, so its width is 10.
        assertEquals(10, bitmap((ImageView) find(screen, "ad_inner_exit_single_image")).getWidth());

        find(screen, "ad_inner_exit_single_image").performClick();
        assertClickedThrough(screen, registry.getAds().get(1), "o=2");
        find(screen, "ad_inner_exit_single_button_more").performClick();
        assertEquals(UPAppsAdsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        find(screen, "ad_inner_exit_single_button_cancel").performClick();
        assertTrue(screen.isFinishing());
        Activity again = Robolectric.buildActivity(UPInnerSingleExitAdActivity.class, intent).setup().get();
        find(again, "ad_inner_exit_single_button_yes").performClick();
        Robolectric.buildActivity(UPInnerSingleExitAdActivity.class, intent).setup().get().onBackPressed();
        // The first screen gives impression, shown, more, cancel with no event for the image tap;
        // the second screen's yes gives impression, clicked; back on the third gives impression,
        // cancel.
        assertEquals("[impression, shown, more, cancel, impression, clicked, impression, cancel]", events.toString());

        registry.getAds().clear();
        adapter.load(loadCallback(loads));
        assertEquals("[loaded exit_inner_single, error exit_inner_single]", loads.toString());
    }

    @Test
    public void moreAppsPageLoadsConfiguredUrlWithTitle() {
        Activity page = Robolectric.buildActivity(UPAppsAdsActivity.class).setup().get();
        String url = shadowOf((WebView) find(page, "ad_apps_ads_webview")).getLastLoadedUrl();
        // The page URL points at the backend's /more and carries 10086 and every common parameter
        // value.
        assertTrue(url, url.startsWith(backend.url() + "/more?"));
        assertTrue(url, url.contains("=10086"));
        assertTrue(EventReporter.commonParams.size() > 2);
        for (String value : EventReporter.commonParams.values()) {
            assertTrue(url + " lacks " + value, url.contains(value));
        }
        assertEquals("Tank War", ((TextView) find(page, "ad_apps_ads_title")).getText().toString());

        // The page's own links load in the page; outside ones open outside the app.
        WebView web = (WebView) find(page, "ad_apps_ads_webview");
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A link on the same page loads inside the WebView.
        client.shouldOverrideUrlLoading(web, backend.url() + "/more?page=2");
        assertEquals(backend.url() + "/more?page=2", shadowOf(web).getLastLoadedUrl());
        Intent outside = new Intent(Intent.ACTION_VIEW, Uri.parse("https://offers.example/app"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        // Registering a resolver lets the outside ACTION_VIEW intent be started.
        shadowOf(page.getPackageManager()).addResolveInfoForIntent(outside, browser);
        client.shouldOverrideUrlLoading(web, "https://offers.example/app");
        // The outside link leaves the WebView's URL unchanged and opens a view intent for it
        // instead.
        assertEquals(backend.url() + "/more?page=2", shadowOf(web).getLastLoadedUrl());
        assertEquals(outside.getData(), shadowOf(page).getNextStartedActivity().getData());

        // With an empty app name the title falls back to "More Apps".
        registry.appName = "";
        page = Robolectric.buildActivity(UPAppsAdsActivity.class).setup().get();
        assertEquals("More Apps", ((TextView) find(page, "ad_apps_ads_title")).getText().toString());
    }

    @Test
    public void backPressFromUnityShowsExitAdAndTellsHowItEnded() {
        // Nothing preloaded: the first press loads the exit ads from the downloaded files and shows one.
        PolyProxy.onBackPressed();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(intent);
        ActivityController<UPInnerListExitAdActivity> screen = Robolectric.buildActivity(UPInnerListExitAdActivity.class, intent).setup();
        // Loaded on demand without a count limit, the list shows both offers.
        assertEquals(2, ((ListView) find(screen.get(), "ad_inner_exit_list_list")).getAdapter().getCount());
        find(screen.get(), "ad_inner_exit_list_button_cancel").performClick();
        screen.destroy();
        String unity = unityMessages();
        // Unity hears didshow, and didcancel arrives before didclose.
        assertTrue(unity, unity.contains("exitad_didshow") && unity.indexOf("exitad_didcancel") < unity.indexOf("exitad_didclose"));

        // Each shown ad is used up: the next press shows the single exit ad, the one after loads
        // them again; with no offers none can be had.
        PolyProxy.onBackPressed();
        assertEquals(UPInnerSingleExitAdActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        PolyProxy.onBackPressed();
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        registry.getAds().clear();
        ShadowLog.clear();
        PolyProxy.onBackPressed();
        PolyProxy.onBackPressed();
        assertTrue(unityMessages().contains("backpress_noexitad"));
    }

    @Test
    public void iconAdFromUnityShowsOfferIconOpensItAndIsRemoved() throws Exception {
        int width = game.getResources().getDisplayMetrics().widthPixels;
        // Position 10.7 by 20 with a 48 by 48 size; the margins come out as 10 and 20, so the
        // fraction is dropped.
        PolyProxy.showIconAd(10.7, 20.0, 48.0, 48.0, width, "main");
        // Runs queued main-thread work so the icon is attached before it is looked up.
        idle();
        ViewGroup content = game.findViewById(android.R.id.content);
        // The icon is the last child added to the game's content view.
        ImageView icon = (ImageView) content.getChildAt(content.getChildCount() - 1);
        assertEquals(4, bitmap(icon).getWidth());
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) icon.getLayoutParams();
        assertEquals("10,20,48", params.leftMargin + "," + params.topMargin + "," + params.width);

        icon.performClick();
        // The icon opens offer1's landing page and tracks a click with query o=1.
        assertClickedThrough(game, registry.getAds().get(0), "o=1");
        PolyProxy.removeIconAd("main");
        idle();
        // Removing the icon detaches it from the content view.
        assertEquals(null, icon.getParent());
        String unity = unityMessages();
        assertTrue(unity, unity.contains("icon_didshow") && unity.contains("icon_didclick"));
    }

    /**
     * The next started activity must view the offer's landing URL, and the backend must receive
     * /track/click with exactly this query.
     */
    private void assertClickedThrough(Activity from, AdInfo offer, String query) throws Exception {
        Intent landing = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, landing.getAction());
        assertEquals(offer.landingUrl, landing.getDataString());
        waitFor(() -> backend.received.stream().anyMatch(r -> r.path.equals("/track/click") && query.equals(r.query)));
    }

    /**
     * Picks the EXIT_default placement's unit by network name, and fails the test if none matches.
     */
    private AdConfig unit(String network) {
        for (AdConfig unit : AdConfigManager.getInstance().getPlacementConfig("EXIT_default").getAdNetworks()) {
            if (unit.network.equals(network)) {
                return unit;
            }
        }
        throw new AssertionError(network);
    }

    /**
     * Sets the weights of the first two offers, which the tests use to steer which offer a load
     * picks.
     */
    private void weights(int first, int second) {
        registry.getAds().get(0).weight = first;
        registry.getAds().get(1).weight = second;
    }

    /**
     * Records loaded and error calls by key and ignores progress.
     */
    private AdCallback<String> loadCallback(List<String> loads) {
        return new AdCallback<String>() {
            public void onLoaded(String key) { loads.add("loaded " + key); }
            public void onProgress(String key, double progress) { }
            public void onError(String key, String message) { loads.add("error " + key); }
        };
    }

    private ExitAdCallback recorder() {
        return new ExitAdCallback() {
            public void onAdShown() { events.add("shown"); }
            public void onAdClicked() { events.add("clicked"); }
            public void onAdMore() { events.add("more"); }
            public void onAdClosed() { events.add("closed"); }
            public void onAdImpression() { events.add("impression"); }
            public void onAdCancel() { events.add("cancel"); }
        };
    }

    private static View find(Object in, String name) {
        // Ids are looked up by name in the com.sandbox.tankwar package, and searched in an
        // activity or in a view.
        int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "com.sandbox.tankwar");
        return in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
    }

    private static Bitmap bitmap(ImageView view) {
        // Assumes that the image was set as a BitmapDrawable.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    private static String unityMessages() {
        // Joins every Unity-tag log message with newlines so that the order of messages can be
        // checked with indexOf.
        StringBuilder all = new StringBuilder();
        ShadowLog.getLogsForTag("Unity").forEach(l -> all.append(l.msg).append('\n'));
        return all.toString();
    }
}
