/*
 * Checks the device facts and stored identifiers DeviceUtils reports, against Robolectric shadows,
 * after UpBaseSdk.init. These cover the network type from the connectivity shadow, process name
 * and hash, model, version name, SDK level and a persistent open id. A second test covers the
 * advertising id in an environment without Play Services, and a third checks that StorageDirs
 * creates its directory when external storage is mounted.
 */
package com.up.ads.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.up.ads.UpBaseSdk;
import com.up.ads.uff3f.advertising.ConfigStore;
import com.up.ads.uff3f.advertising.EventReporter;
import com.up.ads.uff3f.decode.CharsetConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Runs before each test, so every DeviceUtils and ConfigStore call here works against an
        // initialised SDK.
        UpBaseSdk.init(app, true);
    }

    @Test
    public void deviceFacts() {
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService("connectivity"));
        // Connected Wi-Fi gives 1. With Wi-Fi down, a connected mobile network of subtype 13 gives
        // 4. With both disconnected the result is -1.
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, 0, true));
        assertEquals(1, DeviceUtils.getNetworkType(app));
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, 0, false));
        cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, 13, true));
        assertEquals(4, DeviceUtils.getNetworkType(app));
        cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, 2, false));
        assertEquals(-1, DeviceUtils.getNetworkType(app));

        assertEquals(app.getPackageName(), DeviceUtils.getProcessName(app));
        assertTrue(DeviceUtils.isMainProcess(app));
        // In the main process the hash is the empty string.
        assertEquals("", DeviceUtils.getProcessHash(app));

        ShadowBuild.setModel("Pixel 7 Pro");
        // Spaces in the model name become underscores.
        assertEquals("Pixel_7_Pro", DeviceUtils.getDeviceModel());
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.5";
        assertEquals("2.5", DeviceUtils.getVersionName(app));
        // Matches the API level Robolectric emulates for this run.
        assertEquals(35, DeviceUtils.getSdkVersion());

        // The open id is 32 characters long, the same value comes back on a second call, and it is
        // also stored in ConfigStore under send_openid.
        String openId = DeviceUtils.getOpenId();
        assertEquals(32, openId.length());
        assertEquals(openId, DeviceUtils.getOpenId());
        assertEquals(openId, ConfigStore.getValue(app, "send_openid"));
    }

    @Test
    public void advertisingIdWithoutPlayServicesIsEmptyAndAStoredIdIsKept() throws Exception {
        // With no advertising id available, the result is the empty string on the main thread and
        // on a worker thread, and nothing is stored under send_gaid; the worker call is bounded by
        // a 15 s timeout.
        assertEquals("", DeviceUtils.getAdvertisingId(app));
        assertEquals("", Executors.newSingleThreadExecutor()
                .submit(() -> DeviceUtils.getAdvertisingId(app)).get(15, TimeUnit.SECONDS));
        assertNull(ConfigStore.getValue(app, "send_gaid"));

        // A value already stored under send_gaid is returned as it is.
        ConfigStore.putValue(app, "send_gaid", "38400000-8cf0-11bd-b23e-10b96e40000d");
        assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", DeviceUtils.getAdvertisingId(app));
        // After resetIdentity, no value is stored under CharsetConfig.AD_ID_KEY.
        EventReporter.resetIdentity();
        assertNull(ConfigStore.getValue(app, CharsetConfig.AD_ID_KEY));
    }

    @Test
    public void storageDirIsCreated() {
        // With storage marked mounted, the returned path must exist as a directory; the path also
        // serves as the assertion message.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String dir = StorageDirs.getStorageDir(app);
        assertTrue(dir, new File(dir).isDirectory());
    }

    /**
     * Builds an available shadow NetworkInfo whose detailed and plain states both follow the
     * connected flag.
     */
    private static NetworkInfo network(int type, int subType, boolean connected) {
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, subType, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }
}
