/*
 * Exercises several small SDK parts under Robolectric: the circular progress view's drawing, the
 * countdown timer on the main looper, the model parsers, the shared-preferences helper, the file
 * and tagged loggers, and the MD5 utilities. Each test drives the real classes and checks what
 * they draw, call, store, write or return, including malformed, empty and null inputs. A recording
 * canvas captures draw calls in place of pixels, and the main looper is advanced by fake time for
 * the timer.
 */
package com.evtatro.android_independent_video_sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.evtatro.android_independent_video_sdk.custom_view.CircleProgressBar;
import com.evtatro.android_independent_video_sdk.model.AdConfig;
import com.evtatro.android_independent_video_sdk.model.DownloadCacheModel;
import com.evtatro.android_independent_video_sdk.model.SlotInfo;
import com.evtatro.android_independent_video_sdk.model.VideoAdModel;
import com.evtatro.android_independent_video_sdk.prefs.SharedPrefs;
import com.evtatro.android_independent_video_sdk.util.CountdownTimer;
import com.evtatro.android_independent_video_sdk.util.FileLogger;
import com.evtatro.android_independent_video_sdk.util.LogUtils;
import com.evtatro.android_independent_video_sdk.util.Md5Utils2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class VideoSdkPartsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Keeps only the arguments of the last drawArc and drawText calls, so assertions can read what
     * the view drew.
     */
    static class RecordingCanvas extends Canvas {
        float start, sweep;
        Paint arcPaint;
        String text;
        float y;

        @Override
        public void drawArc(RectF oval, float startAngle, float sweepAngle, boolean useCenter, Paint paint) {
            start = startAngle;
            sweep = sweepAngle;
            arcPaint = paint;
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            this.text = text;
            this.y = y;
        }
    }

    @Test
    public void circleProgressBarDrawsArcAndText() {
        CircleProgressBar bar = new CircleProgressBar(context);
        // Measuring and laying out at 100x100 gives the view a size to draw into before draw is
        // called.
        bar.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 100, 100);
        // Progress 25 must give a 90-degree sweep, a quarter of the circle, as asserted below.
        bar.setProgress(25);
        bar.setText("5s");
        // The empty text must not replace "5s": after this call the drawn text is still "5s".
        bar.setText("");
        RecordingCanvas canvas = new RecordingCanvas();
        bar.draw(canvas);
        // In canvas angles, -90 degrees is the top of the circle, so the arc starts there.
        assertEquals(-90f, canvas.start, 0f);
        assertEquals(90f, canvas.sweep, 0.01f);
        assertEquals(Color.rgb(0, 161, 234), canvas.arcPaint.getColor());
        assertEquals(2f, canvas.arcPaint.getStrokeWidth(), 0f);
        assertEquals("5s", canvas.text);
        // This bar gets its text before it has a size. Its text baseline must still match the
        // first bar's, so text set before layout is placed the same as text set after.
        CircleProgressBar early = new CircleProgressBar(context);
        early.setText("5s");
        early.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        early.layout(0, 0, 100, 100);
        float y = canvas.y;
        early.draw(canvas);
        assertEquals(y, canvas.y, 0f);
        bar.reset();
        bar.draw(canvas);
        // After reset the sweep is back to zero.
        assertEquals(0f, canvas.sweep, 0f);
    }

    @Test
    public void countdownTicksAndFinishes() {
        List<String> calls = new ArrayList<>();
        class Timer extends CountdownTimer {
            /**
             * The timer runs 3000 ms in total with a 1000 ms interval, and each tick records the
             * time left.
             */
            Timer(long ms) { super(ms, 1000); }
            @Override public void onTick(long left) { calls.add("tick " + left); }
            @Override public void onFinish() { calls.add("finish"); }
        }
        new Timer(3000).start();
        // Four seconds of fake looper time run every tick: 3000, 2000 and 1000 are recorded, then
        // finish, with no tick at 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(List.of("tick 3000", "tick 2000", "tick 1000", "finish"), calls);

        calls.clear();
        new Timer(0).start();
        // The list is checked without idling, so a zero-length timer calls onFinish inside start,
        // with no tick.
        assertEquals(List.of("finish"), calls);

        calls.clear();
        // start returns the timer, so cancel can be chained. Because nothing is recorded, even the
        // first tick is posted rather than run inside start, and cancel removes it.
        new Timer(3000).start().cancel();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(calls.isEmpty());
    }

    @Test
    public void modelsParseTheirJson() throws Exception {
        // Snake-case keys land in camel-case fields. The empty freq array becomes null, and the
        // empty "none" list is dropped from the tracking map.
        VideoAdModel ad = VideoAdModel.parse("{\"id\":\"a1\",\"cid\":9,\"app_name\":\"Tank\",\"pkg_name\":\"p.q\","
                + "\"landing_url\":\"http://h/app.apk\",\"icon_url\":\"12\",\"clk_trackings\":[\"c1\"],\"freq\":[],"
                + "\"download_trackings\":{\"open\":[\"o1\",\"o2\"],\"none\":[]}}");
        assertEquals(9, ad.cid);
        assertEquals("http://h/app.apk", ad.landingUrl);
        assertEquals("12", ad.iconUrl);
        assertArrayEquals(new String[]{"c1"}, ad.clkTrackings);
        assertNull(ad.freq);
        assertArrayEquals(new String[]{"o1", "o2"}, ad.downloadTrackings.get("open"));
        assertFalse(ad.downloadTrackings.containsKey("none"));

        DownloadCacheModel cache = DownloadCacheModel.parse("{\"id\":\"a1\",\"sid\":12,\"tr\":\"t\",\"cid\":9,"
                + "\"download_trackings\":{\"open\":[\"o1\"]}}");
        assertEquals(12, cache.sid);
        assertArrayEquals(new String[]{"o1"}, cache.downloadTrackings.get("open"));

        // The fields are read from the nested "config" object, and "{}" without that object yields
        // null.
        AdConfig config = AdConfig.parse("{\"config\":{\"cache_duration\":30,\"appeal_enable\":true}}");
        assertEquals(30, config.cacheDuration);
        assertTrue(config.appealEnable);
        // The slot string is split on underscores, and its third field, 5, becomes rank.
        assertEquals(5, SlotInfo.parse("a_2_5_0.5").rank);

        // Malformed JSON, empty strings and null all yield null rather than throwing.
        assertNull(VideoAdModel.parse("{bad"));
        assertNull(VideoAdModel.parse(""));
        assertNull(DownloadCacheModel.parse("[1"));
        assertNull(DownloadCacheModel.parse(null));
        assertNull(AdConfig.parse("{}"));
        assertNull(SlotInfo.parse(""));
    }

    @Test
    public void prefsLoggerAndMd5() throws Exception {
        // The type of the default passed to get chooses how the value is read back.
        SharedPrefs.put(context, "s", "v");
        SharedPrefs.put(context, "i", 3);
        SharedPrefs.put(context, "b", true);
        SharedPrefs.put(context, "l", 4L);
        assertEquals("v", SharedPrefs.get(context, "s", ""));
        assertEquals(3, SharedPrefs.get(context, "i", 0));
        assertEquals(true, SharedPrefs.get(context, "b", false));
        assertEquals(4L, SharedPrefs.get(context, "l", 0L));
        assertEquals(7, SharedPrefs.get(context, "missing", 7));
        // A default of a type the helper does not handle yields null, even though the key exists.
        assertNull(SharedPrefs.get(context, "s", new Object()));
        SharedPrefs.remove(context, "s");
        assertFalse(SharedPrefs.contains(context, "s"));
        // Once "s" is removed, three of the four stored keys remain.
        assertEquals(3, SharedPrefs.getAll(context).size());

        // The log file sits under external storage in "aalog", named after today's month and day.
        File log = new File(Environment.getExternalStorageDirectory(), "aalog/"
                + new SimpleDateFormat("MM-dd", Locale.getDefault()).format(new Date()) + ".txt");
        FileLogger.error("before configure");
        // Logging before configure writes nothing, so the file must not exist.
        assertFalse(log.exists());
        FileLogger.configure(context, true, true, 'v', "T");
        FileLogger.error("hello");
        FileLogger.configure(context, false, false, 'v', "TAG");
        String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        // The line holds the level letter and the tag given to configure ("T"). The earlier
        // message was never written.
        assertTrue(text, text.contains(":e:T:hello"));
        assertFalse(text.contains("before"));
        LogUtils.errorTagged("VT", "boom");
        // errorTagged logs at ERROR level under the given tag.
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("VT").get(0).type);

        File file = new File(context.getCacheDir(), "abc.txt");
        Files.write(file.toPath(), "abc".getBytes("UTF-8"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Utils2.md5("abc"));
        // The string digest and the file digest must match, and a missing file yields null.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Utils2.fileMd5(file));
        assertTrue(Md5Utils2.matches("abc", "900150983cd24fb0d6963f7d28e17f72"));
        assertNull(Md5Utils2.fileMd5(new File(context.getCacheDir(), "none")));

        // Two threads each hash the same 100000-byte buffer 1000 times. Any result that differs
        // from the single-threaded value is counted, so shared digest state corrupted by
        // concurrent calls would show up.
        byte[] big = new byte[100000];
        String expected = Md5Utils2.md5(big);
        AtomicInteger wrong = new AtomicInteger();
        Runnable hash = () -> {
            for (int i = 0; i < 1000; i++) if (!expected.equals(Md5Utils2.md5(big))) wrong.incrementAndGet();
        };
        Thread other = new Thread(hash);
        other.start();
        hash.run();
        other.join();
        assertEquals(0, wrong.get());
    }
}
