/*
 * Runs a real config refresh against the stub backend and follows ResourceDownloader as it
 * fetches, checks and unzips the main package and downloads each offer's three images. Routes
 * count their fetches, which shows that a failed icon download and a damaged second zip are both
 * fetched again. The test then checks that a repeat refresh sends no requests and that a changed
 * main URL triggers a new download. It also checks that FilePaths keeps names containing '..'
 * inside the SDK's folders.
 */
package com.up.ads.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testenv.SdkTestEnv.setStatic;
import static testenv.SdkTestEnv.startBackend;
import static testenv.SdkTestEnv.stopBackend;
import static testenv.SdkTestEnv.waitFor;

import android.os.Looper;

import backend.BackendServer;

import com.up.ads.UPAdsSdk;
import com.up.ads.adapter.unit.AdInfo;
import com.up.ads.core.config.AdConfigManager;
import com.up.ads.core.config.AdConfigRegistry;
import com.up.ads.strings.AdKeys;
import com.up.ads.uff3f.advertising.ConfigStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/** The config load downloads the main package and the offers' images from the backend. */
@RunWith(RobolectricTestRunner.class)
public class ResourceDownloaderTest {
    private static final Duration STEP = Duration.ofSeconds(1);
    /**
     * Created per test instance, so each test method gets its own server, which tearDown stops.
     */
    private final BackendServer backend = startBackend();

    @After
    public void tearDown() {
        stopBackend(backend);
    }

    @Test
    public void configLoadDownloadsChecksAndUnzipsAndRefetchesWrongMd5() throws Exception {
        // Gives the SDK a context and clears both singletons, so the refresh below starts from
        // fresh instances.
        setStatic(UPAdsSdk.class, "sContext", RuntimeEnvironment.getApplication());
        setStatic(ResourceDownloader.class, "instance", null);
        setStatic(AdConfigManager.class, "instance", null);
        byte[] zip = Files.readAllBytes(new File(BackendServer.FILES, "res/main.zip").toPath());
        byte[] icon = Files.readAllBytes(new File(BackendServer.FILES, "res/offer2_i.png").toPath());
        AtomicInteger zipFetches = new AtomicInteger(), iconFetches = new AtomicInteger();
        // Only the second zip request returns junk. The first download succeeds; the one triggered
        // later by the changed URL fails its check once and is fetched again, which makes three
        // fetches.
        backend.route("/res/main.zip", r -> zipFetches.incrementAndGet() == 2 ? "damaged".getBytes() : zip);
        // The last download fails once: it is fetched again.
        backend.route("/res/offer2_i.png", r -> iconFetches.incrementAndGet() == 1 ? new BackendServer.Reply(500, "") : icon);

        AdConfigManager.getInstance().refreshConfig();
        AdConfigRegistry registry = AdConfigRegistry.getInstance();
        // Finished once the registry's main URL equals the URL recorded as unzipped in
        // ConfigStore.
        waitFor(STEP, () -> registry.mainUrl != null && registry.mainUrl.equals(ConfigStore.getValue(UPAdsSdk.getContext(), AdKeys.KEY_UNZIPPED_URL)));
        assertTrue(FilePaths.getUnzipFile("offer1/icon.png").isFile() && FilePaths.getUnzipFile("offer2/icon.png").isFile());
        for (AdInfo info : registry.getAds()) {
            // Each offer's three image URLs must end up on disk and point at the backend's /res/
            // path.
            for (String url : new String[] {info.url1, info.url2, info.url3}) {
                waitFor(STEP, () -> FilePaths.hasResource(url));
                assertTrue(url.startsWith(backend.url() + "/res/"));
            }
        }
        // Two icon fetches: the 500 and the retry that succeeds.
        assertEquals(2, iconFetches.get());
        // Resource files mirror the URL's path under up_ads/resource.
        assertTrue(FilePaths.getResourceFile(registry.getAds().get(0).url1).getPath()
                .endsWith("up_ads/resource/res/offer1_p.png"));

        // Already unzipped and downloaded: a new refresh fetches nothing.
        int requests = backend.received.size();
        ResourceDownloader.getInstance().refresh();
        // Six seconds of main-looper time pass with no new request reaching the backend.
        idleFor(Duration.ofSeconds(6));
        assertEquals(requests, backend.received.size());

        // A new main package arrives with a wrong MD5 first: it is fetched again and unzipped.
        registry.mainUrl += "?v=2";
        // The added query makes the main URL differ from the stored unzipped URL, so this refresh
        // downloads the package again.
        ResourceDownloader.getInstance().refresh();
        waitFor(STEP, () -> registry.mainUrl.equals(ConfigStore.getValue(UPAdsSdk.getContext(), AdKeys.KEY_UNZIPPED_URL)));
        assertEquals(3, zipFetches.get());

        // Paths never leave the SDK's folders.
        String unzipDir = FilePaths.getUnzipDir().getCanonicalPath() + "/";
        // '..' segments and a file: prefix still resolve inside the unzip folder; a URL containing
        // '..' still resolves inside the resource folder.
        assertTrue(FilePaths.getUnzipFile("../../../etc/x").getCanonicalPath().startsWith(unzipDir));
        assertTrue(FilePaths.getUnzipFile("file:/../x").getCanonicalPath().startsWith(unzipDir));
        assertTrue(FilePaths.getResourceFile("http://h/a/../../../x").getCanonicalPath()
                .startsWith(FilePaths.getResourceDir().getCanonicalPath() + "/"));
        // No temporary file (the name plus tmp) is left in the temp folder once the download
        // completes.
        assertFalse(new File(FilePaths.getTempDir(), "res/offer1_p.pngtmp").exists());
    }

    /**
     * Advances the main looper's clock and runs whatever falls due, with no real waiting.
     */
    private static void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
