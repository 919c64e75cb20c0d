/*
 * Robolectric tests for the download task's resume, reuse, verification, retry and interruption
 * paths, served by an in-process JDK HTTP server. The server logs each path, query and Range
 * header, and answers from the byte offset in that header with 206, or with 200 from offset 0.
 * Special paths: /whole ignores the range, /chunked sends no length, and /slow writes 100 bytes
 * and then blocks on a latch for up to 40 seconds. Each test builds a task whose listener records
 * start, success and failed events, runs it, then idles the main looper to deliver the callbacks.
 */
package com.dorrarex.SDK.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorrarex.SDK.FileHashUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AbstractDownloadTaskTest {
    @Rule
    public final TemporaryFolder dir = new TemporaryFolder();
    /**
     * Filled by serve with (byte)(i * 7), so whole and resumed downloads can be compared byte for
     * byte.
     */
    private final byte[] body = new byte[20000];
    private final List<String> requests = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    /**
     * Holds the /slow handler partway through the body; teardown releases it so the handler thread
     * can finish.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private volatile boolean slowDone;
    private HttpServer server;

    private String serve() throws Exception {
        for (int i = 0; i < body.length; i++) body[i] = (byte) (i * 7);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            requests.add(ex.getRequestURI().getPath() + "?" + ex.getRequestURI().getQuery() + " " + range);
            // Keeps only the digits of the header, so bytes=5000- gives 5000, while /whole always
            // starts at 0 and answers 200 with the full body.
            int from = range == null || ex.getRequestURI().getPath().equals("/whole") ? 0
                    : Integer.parseInt(range.replaceAll("\\D", ""));
            boolean chunked = ex.getRequestURI().getPath().equals("/chunked");
            // A length of 0 makes the JDK server use chunked encoding, so /chunked carries no
            // Content-Length.
            ex.sendResponseHeaders(from > 0 ? 206 : 200, chunked ? 0 : body.length - from);
            try (OutputStream out = ex.getResponseBody()) {
                if (ex.getRequestURI().getPath().equals("/slow")) {
                    out.write(body, 0, 100);
                    out.flush();
                    release.await(40, TimeUnit.SECONDS);
                    // Becomes true only if the handler gets past the latch and writes the rest of
                    // the body.
                    slowDone = true;
                    out.write(body, 100, body.length - 100);
                } else {
                    out.write(body, from, body.length - from);
                }
            } catch (Exception ignored) {
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        release.countDown();
        server.stop(0);
    }

    private AbstractDownloadTask task(String url, File file, String hash, int retries) {
        DownloadConfig config = new DownloadConfig(new DownloadConfig.Listener() {
            public void onStart(DownloadRequest r) { events.add("start " + r.getRequestId()); }
            public void onSuccess(DownloadRequest r) { events.add("success " + r.getRequestId()); }
            public void onFailed(DownloadRequest r) { events.add("failed " + r.getRequestId()); }
        });
        DownloadRequest request = new DownloadRequest("r1", url, file, hash);
        // An anonymous subclass sets the retry count in an instance initializer, so every task
        // here starts with the count the test asks for.
        return new AbstractDownloadTask(RuntimeEnvironment.getApplication(), request, config, false) {
            { setRetryCount(retries); }
        };
    }

    private void execute(AbstractDownloadTask task) {
        task.execute();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadsResumesAndReusesTheFile() throws Exception {
        String url = serve() + "/f";
        File file = new File(dir.getRoot(), "a/data.bin");
        // The first download has no temp file and no hash, so its request has no Range header. The
        // client is expected to append requestID=r1 to the query, after any query already present.
        execute(task(url, file, null, 1));
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));

        File second = new File(dir.getRoot(), "b.bin");
        // A 5000-byte temp file beside the target should make the second download send bytes=5000-
        // and still end with the full body, verified against the MD5 of the first file.
        Files.write(new File(second.getPath() + ".temp").toPath(), Arrays.copyOf(body, 5000));
        String md5 = FileHashUtil.hash(file);
        execute(task(url + "?v=2", second, md5, 1));
        assertArrayEquals(body, Files.readAllBytes(second.toPath()));
        assertEquals(Arrays.asList("/f?requestID=r1 null", "/f?v=2&requestID=r1 bytes=5000-"), requests);

        // already there, no hash to check: reused without a request
        execute(task(url, file, "", 1));
        assertEquals(2, requests.size());
        // Five events, because the reused file fires success without a preceding start.
        assertEquals(Arrays.asList("start r1", "success r1", "start r1", "success r1", "success r1"), events);

        // a server that ignores the range sends the whole body: the download starts over
        File third = new File(dir.getRoot(), "c.bin");
        Files.write(new File(third.getPath() + ".temp").toPath(), Arrays.copyOf(body, 5000));
        execute(task(url.replace("/f", "/whole"), third, null, 1));
        assertArrayEquals(body, Files.readAllBytes(third.toPath()));
    }

    @Test
    public void badHashOrLengthFailsAfterTheRetries() throws Exception {
        String base = serve();
        File file = new File(dir.getRoot(), "c.bin");
        // Hash 0123 never matches, so each run fails verification. With 2 retries, the first run
        // leaves one retry and only a start event; the second run ends with failed, and both the
        // target and the temp file are removed.
        AbstractDownloadTask task = task(base + "/f", file, "0123", 2);
        execute(task);
        assertEquals(Arrays.asList("start r1"), events);
        assertEquals(1, task.getRetryCount());
        execute(task);
        assertEquals(Arrays.asList("start r1", "start r1", "failed r1"), events);
        assertFalse(file.exists() || new File(file.getPath() + ".temp").exists());

        events.clear();
        // Even without a hash, a chunked reply is expected to fail and leave no file.
        execute(task(base + "/chunked", file, null, 1));
        assertEquals(Arrays.asList("start r1", "failed r1"), events);
        assertFalse(file.exists());
    }

    @Test
    public void interruptStopsReadingAndEndsTheRetries() throws Exception {
        String url = serve() + "/slow";
        // The interrupt flag set on the test thread before execute is expected to stop the read
        // and end all three retries at once with a failed event. slowDone is sampled before
        // Thread.interrupted clears the flag and the looper is idled.
        Thread.currentThread().interrupt();
        AbstractDownloadTask task = task(url, new File(dir.getRoot(), "d.bin"), null, 3);
        task.execute();
        boolean readToEnd = slowDone;
        Thread.interrupted();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(readToEnd);
        assertEquals(Arrays.asList("start r1", "failed r1"), events);
    }

    @Test
    public void readTimeoutKeepsTheRetries() throws Exception {
        // Without an interrupt, the 40-second stall on /slow is expected to hit the task's read
        // timeout. That uses up one of three retries and produces no failed event.
        AbstractDownloadTask task = task(serve() + "/slow", new File(dir.getRoot(), "e.bin"), null, 3);
        execute(task);
        assertEquals(2, task.getRetryCount());
        assertEquals(Arrays.asList("start r1"), events);
    }
}
