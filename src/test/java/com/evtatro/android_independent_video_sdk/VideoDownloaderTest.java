/*
 * Checks the video downloader end to end against a local HTTP server that serves a 20000-byte
 * body. The first download must report start, one full progress report and completion in that
 * order, and it must leave the file under the cache's "video" folder. A second downloader for the
 * same URL must report the existing file through its status callback. An empty URL must produce no
 * callback at all. Listener events and callback results all land in one shared list, which
 * awaitEvents polls.
 */
package com.evtatro.android_independent_video_sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.evtatro.android_independent_video_sdk.data.download.DownloadProgressListener;
import com.evtatro.android_independent_video_sdk.data.download.VideoDownloader;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class VideoDownloaderTest {
    /**
     * A copy-on-write list is used because download callbacks may arrive on another thread while
     * the test thread reads the list's size and contents.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    private final DownloadProgressListener progress = new DownloadProgressListener() {
        public void onDownloadStart(int taskId) { events.add("start " + taskId); }
        public void onDownloadProgress(int taskId, long count, long current) {
            // Only the final report, where the count equals the total, is recorded, so the
            // expected events do not depend on how many chunks the body is read in. For example,
            // 20000 of 20000 gives "progress 20000".
            if (count == current) events.add("progress " + current);
        }
        public void onDownloadComplete(int taskId, String filePath) { events.add("complete " + filePath); }
        public void onDownloadError(int taskId, String error) { events.add("error " + error); }
    };

    /**
     * Polls up to 500 times, 10 ms apart (about five seconds), and idles the paused main looper on
     * each round so that posted callbacks run. It then asserts the exact count, with the list as
     * the failure message, so extra events fail too.
     */
    private void awaitEvents(int n) throws InterruptedException {
        for (int i = 0; i < 500 && events.size() < n; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(events.toString(), n, events.size());
    }

    @Test
    public void downloadsOnceThenReportsTheFileAsComplete() throws Exception {
        // Port 0 lets the system pick a free port, which getAddress reads back when the URL is
        // built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/clip.mp4", ex -> {
            ex.sendResponseHeaders(200, 20000);
            try (OutputStream out = ex.getResponseBody()) { out.write(new byte[20000]); }
        });
        server.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/clip.mp4";
            new VideoDownloader(context, 3, url, progress).startDownload();
            awaitEvents(3);
            // The expected file is the cache dir, then "video", then the URL's last path segment.
            String path = new File(new File(context.getCacheDir(), "video"), "clip.mp4").getPath();
            assertEquals(List.of("start 3", "progress 20000", "complete " + path), events);
            assertEquals(20000, new File(path).length());

            events.clear();
            // This run reuses the file left by the first one. Exactly one entry, "Completed" plus
            // the path, is expected, with no listener events.
            new VideoDownloader(context, 4, url, progress).startDownload((status, file) -> events.add(status + " " + file));
            awaitEvents(1);
            assertEquals("Completed " + path, events.get(0));

            events.clear();
            new VideoDownloader(context, 5, "", progress).startDownload((status, file) -> events.add(status + " " + file));
            // One idle flushes any posted main-looper work before checking that nothing was
            // recorded.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(events.isEmpty());
        } finally {
            // Stopping with zero delay in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
