/*
 * Robolectric tests that pin the results of the device-info and file helpers against shadowed
 * system state: a sticky battery broadcast, the music stream volume, file-system stats registered
 * for the data directory, and the active network. The file test writes, overwrites and reads a
 * text file, checks gzip detection, and deletes a subdirectory while keeping the files directory.
 */
package com.beldedor.playablead.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoFileUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void deviceInfoAnswers() {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", 50).putExtra("scale", 100).putExtra("plugged", 2));
        // Level 50 of scale 100 gives 0.5, and a plugged value of 2, the platform's USB constant,
        // is expected to read as usbCharge.
        assertEquals(0.5f, DeviceInfo.getBatteryLevel(app), 0.001f);
        assertEquals("usbCharge", DeviceInfo.getChargingState(app));

        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        assertEquals(7, DeviceInfo.getMediaVolume(app));

        // The registered stats are 1000 total, 400 free and 300 available blocks. With the
        // shadow's 4096-byte block size, available is 300 × 4096 = 1228800 bytes and total is 1000
        // × 4096 = 4096000.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 400, 300);
        assertEquals(300L * 4096, DeviceInfo.getAvailableStorage());
        assertEquals(1000L * 4096, DeviceInfo.getTotalStorage());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("wifi", DeviceInfo.getNetworkType(app));
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("offline", DeviceInfo.getNetworkType(app));
        // Unparseable input gives null, not an empty map.
        assertNull(DeviceInfo.jsonToMap("not json"));
    }

    @Test
    public void fileUtilsReadAndWriteText() throws IOException {
        String dir = FileUtils.getFilesDirPath(app);
        File file = new File(dir, "notes/a.txt");
        file.getParentFile().mkdirs();
        FileUtils.writeText("line 1\nline 2", file.getPath());
        // Reading drops the newline between the two lines, and a second write replaces the content
        // rather than appending to it.
        assertEquals("line 1line 2", FileUtils.readText(file.getPath()));
        FileUtils.writeText("new", file.getPath());
        assertEquals("new", FileUtils.readText(file.getPath()));
        assertEquals("", FileUtils.readText(dir + "/missing.txt"));
        assertNull(FileUtils.getFilesDirPath(null));

        File gz = new File(dir, "notes/a.gz");
        try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(gz))) {
            out.write("text".getBytes("UTF-8"));
        }
        // Only the file that starts with a real gzip stream is detected.
        assertTrue(FileUtils.isGzipFile(gz.getPath()));
        assertFalse(FileUtils.isGzipFile(file.getPath()));

        // Removes notes and everything in it but leaves the files directory itself.
        FileUtils.deleteRecursive(app, file.getParent());
        assertFalse(file.getParentFile().exists());
        assertTrue(new File(dir).isDirectory());
    }
}
