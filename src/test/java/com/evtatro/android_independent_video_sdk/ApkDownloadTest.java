/*
 * Robolectric tests for the APK download flow: a click on an ad, the mobile-data prompt, the
 * download with resume from a temp file, and the install intent. They also cover package
 * broadcasts that update the task database and the in-memory registry, and opening the installed
 * app with its open trackings. setUp nulls four singletons by reflection, closing the database
 * helper first, clears the task registry and FileProvider's static cache, and starts a threaded
 * local server; teardown releases the gate and stops that server. The server records every request
 * URI and answers /app.apk, after waiting on the gate, with 50000 bytes minus the Range offset;
 * every other path gets a 200 with no body.
 */
package com.evtatro.android_independent_video_sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.evtatro.android_independent_video_sdk.data.ClickTracker;
import com.evtatro.android_independent_video_sdk.data.apkdownload.ApkDownloadHandler;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.DownloadManager;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.TaskRegistry;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.db.DownloadDatabase;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.db.DownloadDatabaseHelper;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.entity.DownloadTask;
import com.evtatro.android_independent_video_sdk.data.apkdownload.download.util.DownloadUtils;
import com.evtatro.android_independent_video_sdk.data.report.TrackingReporter;
import com.evtatro.android_independent_video_sdk.model.VideoAdModel;
import com.evtatro.android_independent_video_sdk.prefs.SharedPrefs;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ApkDownloadTest {
    /**
     * Copy-on-write because the server's pooled threads add to it while test threads poll
     * contains.
     */
    private final List<String> hits = new CopyOnWriteArrayList<>();
    /**
     * Holds every /app.apk request for up to 5 seconds, so a test can observe the in-progress
     * state before counting it down.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    /**
     * The last Range header seen on /app.apk, or null when the request had none. It is written on
     * a server thread and read by the assertions.
     */
    private String range;
    private Application app;

    @Before
    public void setUp() throws Exception {
        for (Class<?> c : new Class<?>[]{DownloadManager.class, ApkDownloadHandler.class,
                DownloadDatabaseHelper.class, TrackingReporter.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            if (f.get(null) instanceof DownloadDatabaseHelper) ((DownloadDatabaseHelper) f.get(null)).close();
            f.set(null, null);
        }
        TaskRegistry.tasks.clear();
        // FileProvider keeps path roots in a static cache; clearing it stops one test's cached
        // roots from reaching the next.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        app = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            hits.add(ex.getRequestURI().toString());
            byte[] body = new byte[0];
            int from = 0;
            if (ex.getRequestURI().getPath().equals("/app.apk")) {
                try { gate.await(5, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
                range = ex.getRequestHeaders().getFirst("Range");
                from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                // A Range of bytes=20000- gives a 30000-byte 206 reply, so a resumed file still
                // totals 50000 bytes.
                body = new byte[50000 - from];
            }
            // A length of -1 tells the JDK server there is no body, which applies to every path
            // except /app.apk.
            ex.sendResponseHeaders(from > 0 ? 206 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Sends click tracking reports to the local /track path, so the tests can match their
        // query strings.
        System.setProperty(ClickTracker.TRACK_URL_PROPERTY, base + "/track");
    }

    @After
    public void tearDown() {
        gate.countDown();
        server.stop(0);
    }

    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private VideoAdModel ad(int cid) {
        // Builds an ad whose cid also serves as the download task id and the shared-preferences
        // key, with id adN and tr tN. Its landing URL is the local APK, and its one open tracking
        // hits /open?n=1.
        return VideoAdModel.parse("{\"id\":\"ad" + cid + "\",\"cid\":" + cid + ",\"tr\":\"t" + cid
                + "\",\"app_name\":\"Tank\",\"pkg_name\":\"com.example.tank\",\"icon_url\":\"" + base
                + "/icon.png\",\"sid\":55,\"landing_url\":\"" + base + "/app.apk\",\"download_trackings\":{\"open\":[\"" + base + "/open?n=1\"]}}");
    }

    /**
     * Polls up to 500 times, with a 10 ms sleep and a main-looper idle each round, then fails the
     * test if the condition still does not hold.
     */
    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private void broadcast(String action, String pkg) {
        app.sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DownloadTask row(long id) {
        // Loads every stored row through a new database object and returns the one with this id,
        // or null.
        for (DownloadTask t : new DownloadDatabase(app).loadAll()) if (t.getId() == id) return t;
        return null;
    }

    @Test
    public void clickOnWifiDownloadsInstallsThenOpens() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        Activity activity = Robolectric.setupActivity(Activity.class);
        ApkDownloadHandler handler = ApkDownloadHandler.getInstance(activity);
        // On wifi the click queues the download at once: the queued toast appears, and the ad
        // JSON, including sid 55, is saved under key 42.
        handler.onAppClicked(ad(42));
        assertEquals("Tank 已加入下载队列，请稍后", ShadowToast.getTextOfLatestToast());
        assertTrue(((String) SharedPrefs.get(app, "42", "")).contains("\"sid\":55"));
        await(() -> hits.contains("/app.apk"));
        // The APK request is held at the gate, so a second click during the download shows the
        // already-downloading toast instead of starting another.
        handler.onAppClicked(ad(42));
        assertEquals("应用正在下载中…", ShadowToast.getTextOfLatestToast());

        // Releasing the gate lets all 50000 bytes arrive. The test then expects row 42 at status 4
        // and an ACTION_VIEW install intent with a content-scheme URI.
        gate.countDown();
        await(() -> row(42) != null && row(42).getStatus() == 4);
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content", install.getData().getScheme());
        assertEquals(50000, new File(DownloadUtils.getFilePath(app, row(42))).length());

        // Registers the package with a launcher activity in the shadow package manager and sends
        // the added broadcast. The next click is then expected to start that main activity and to
        // fire both the ad's open tracking and the tracker's open report.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.tank";
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName("com.example.tank", "com.example.tank.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.tank");
        handler.onAppClicked(ad(42));
        assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());
        await(() -> hits.contains("/open?n=1") && hits.contains("/track?action=open&id=ad42&tr=t42"));
    }

    @Test
    public void mobileDataAsksBeforeDownloading() throws Exception {
        // On mobile data the click shows a dialog. The negative button dismisses it, reports
        // download_cancel, and leaves no registry task for cid 7.
        network(ConnectivityManager.TYPE_MOBILE);
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        ApkDownloadHandler.getInstance(first.get()).onAppClicked(ad(7));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        await(() -> hits.contains("/track?action=download_cancel&id=ad7&tr=t7"));
        assertNull(TaskRegistry.get(7));

        // The first activity is destroyed and the click repeated from a second one, to check that
        // the new dialog belongs to the newest activity. The positive button then queues the
        // download.
        first.pause().stop().destroy();
        Activity second = Robolectric.setupActivity(Activity.class);
        ApkDownloadHandler.getInstance(second).onAppClicked(ad(7));
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        Context owner = dialog.getContext();
        while (!(owner instanceof Activity)) owner = ((ContextWrapper) owner).getBaseContext();
        assertSame(second, owner);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals("Tank 已加入下载队列，请稍后", ShadowToast.getTextOfLatestToast());
        gate.countDown();
        // Also waits for the registry task to stop running, so the download has fully ended before
        // teardown.
        await(() -> row(7) != null && row(7).getStatus() == 4 && !TaskRegistry.get(7).running);
    }

    @Test
    public void packageBroadcastsUpdateTaskDatabaseAndCache() throws Exception {
        // Sets up a stored row at status 4 and an existing APK file at the path the download
        // utilities compute for it.
        DownloadTask task = new DownloadTask();
        task.setId(9);
        task.setPackageName("com.b");
        task.setStatus(4);
        new DownloadDatabase(app).update(task);
        DownloadManager.getInstance(app);
        File apk = new File(DownloadUtils.getFilePath(app, task));
        apk.getParentFile().mkdirs();
        assertTrue(apk.createNewFile());

        // The package-added broadcast is expected to move both the stored row and the registry
        // copy to state 5 and to delete the APK file.
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.b");
        assertEquals(5, row(9).getState());
        assertEquals(5, TaskRegistry.get(9).getTask().getState());
        assertFalse(apk.exists());

        // With flag 1 set, a plain removal keeps the row, and a replacement leaves update flag 0.
        // A removal carrying EXTRA_REPLACING also keeps the row; only the next plain removal
        // deletes both the row and the registry entry.
        DownloadTask flagged = row(9);
        flagged.setFlag(1);
        new DownloadDatabase(app).update(flagged);
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.b");
        assertNotNull(row(9));
        broadcast(Intent.ACTION_PACKAGE_REPLACED, "com.b");
        assertEquals(0, row(9).getUpdateFlag());
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.b"))
                .putExtra(Intent.EXTRA_REPLACING, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(row(9));
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.b");
        assertNull(row(9));
        assertNull(TaskRegistry.get(9));

        // An added broadcast for a package with no task is expected to create row 0 in state 5,
        // and removing that package deletes the row.
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.other");
        assertEquals("com.other", row(0).getPackageName());
        assertEquals(5, row(0).getState());
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.other");
        assertNull(row(0));
    }

    @Test
    public void restartMarksTheTaskAndResumeWithoutRunnerDownloads() throws Exception {
        // The gate is opened first, so the downloads in this test are never held.
        gate.countDown();
        DownloadTask task = new DownloadTask();
        task.setId(6);
        task.setPackageName("com.example.tank");
        task.setUrl(base + "/app.apk");
        // restartTask on a task with no stored row is expected to download it to status 4 and set
        // its update flag to 1.
        DownloadManager.getInstance(app).restartTask(task);
        await(() -> row(6) != null && row(6).getStatus() == 4);
        assertEquals(1, row(6).getUpdateFlag());

        DownloadTask paused = new DownloadTask();
        paused.setId(5);
        paused.setPackageName("com.example.other");
        paused.setUrl(base + "/app.apk");
        paused.setStatus(3);
        // A 20000-byte temp file for a status-3 task should make queueTask resume with
        // bytes=20000- and leave a registry entry, even though no runner was started for it
        // beforehand.
        File temp = new File(DownloadUtils.getFilePath(app, paused) + ".temp");
        Files.write(temp.toPath(), new byte[20000]);
        DownloadManager.getInstance(app).queueTask(paused);
        await(() -> row(5) != null && row(5).getStatus() == 4);
        assertEquals("bytes=20000-", range);
        assertNotNull(TaskRegistry.get(5));
    }

    @Test
    public void pausedDownloadResumesFromItsTempFileAfterRestart() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        gate.countDown();
        DownloadTask task = new DownloadTask();
        task.setId(5);
        task.setPackageName("com.example.tank");
        task.setUrl(base + "/app.apk");
        // Stored at status 3 with a 20000-byte temp file. After singletons are reset, a click on
        // the matching ad is expected to resume from byte 20000, complete to 50000 bytes and
        // remove the temp file.
        task.setStatus(3);
        new DownloadDatabase(app).update(task);
        File temp = new File(DownloadUtils.getFilePath(app, task) + ".temp");
        temp.getParentFile().mkdirs();
        Files.write(temp.toPath(), new byte[20000]);

        Activity activity = Robolectric.setupActivity(Activity.class);
        ApkDownloadHandler.getInstance(activity).onAppClicked(ad(5));
        await(() -> row(5).getStatus() == 4);
        assertEquals("bytes=20000-", range);
        assertEquals(50000, new File(DownloadUtils.getFilePath(app, task)).length());
        assertFalse(temp.exists());
    }
}
