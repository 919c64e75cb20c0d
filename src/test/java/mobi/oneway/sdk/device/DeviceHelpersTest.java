/*
 * Checks the device helpers against Robolectric shadows. The checks cover screen metrics from
 * resource qualifiers, network type from the active NetworkInfo, installed packages, the app label
 * and version, and free and total space. They also cover shell commands, recursive deletion that
 * meets an undeletable file, and emulator detection from Build fields and the operator name. Most
 * helpers read the context set through AppContext, so tests set it first.
 */
package mobi.oneway.sdk.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;

import mobi.oneway.sdk.core.AppContext;

@RunWith(RobolectricTestRunner.class)
public class DeviceHelpersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    @Config(qualifiers = "w400dp-h700dp-xhdpi")
    public void displayMetrics() {
        AppContext.setContext(app);
        assertEquals(800, DisplayUtils.getScreenWidth());
        assertEquals(1400, DisplayUtils.getScreenHeight());
        assertEquals(320, DisplayUtils.getDensityDpi());
    }

    @Test
    public void networkType() {
        AppContext.setContext(app);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives "Error", which is distinct from a disconnected one, which gives
        // "NoNetwork".
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("Error", NetworkUtils.getNetworkType());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertEquals("NoNetwork", NetworkUtils.getNetworkType());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("WIFI", NetworkUtils.getNetworkType());
        // A mobile network with the LTE subtype maps to "4G".
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        assertEquals("4G", NetworkUtils.getNetworkType());
    }

    @Test
    public void packagesLabelAndVersion() throws Exception {
        AppContext.setContext(app);
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.firstInstallTime = 42;
        shadowOf(app.getPackageManager()).installPackage(other);
        assertTrue(PackageUtils.isPackageInstalled("com.example.other"));
        assertFalse(PackageUtils.isPackageInstalled("com.example.missing"));
        // Package names are reported hashed. The 32-character hash must match the name field, and
        // the install time of 42 set above must come with it.
        String hashed = DigestUtils.hash("com.example.other");
        boolean found = false;
        for (Map<String, Object> pkg : PackageUtils.getInstalledPackages(true)) {
            found |= hashed.equals(pkg.get("name")) && Long.valueOf(42).equals(pkg.get("time"));
        }
        assertTrue(found);
        assertEquals(32, hashed.length());
        assertEquals(app.getString(app.getApplicationInfo().labelRes), PackageUtils.getAppLabel(app));
        assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName,
                PackageUtils.getAppVersionName());
    }

    @Test
    public void freeSpaceAndShell() {
        File dir = app.getCacheDir();
        assertTrue(FileUtils.getFreeSpaceKb(dir) > 0);
        assertTrue(FileUtils.getTotalSpaceKb(dir) >= FileUtils.getFreeSpaceKb(dir));
        // A path that does not exist gives -1 instead of a size.
        assertEquals(-1, FileUtils.getFreeSpaceKb(new File(dir, "missing")));
        // The output is returned as text, and a command that cannot start returns text naming the
        // IOException rather than throwing.
        assertEquals("hello oneway", ShellUtils.execute("echo", "hello", "oneway"));
        assertTrue(ShellUtils.execute("/no/such/command").contains("IOException"));
    }

    @Test
    public void deleteEndsAtAFileItCannotDelete() throws Exception {
        File top = new File(app.getCacheDir(), "top");
        // Overriding delete to return false makes this child impossible to remove.
        File locked = new File(top, "locked") {
            @Override
            public boolean delete() { return false; }
        };
        assertTrue(top.mkdirs() && locked.createNewFile());
        boolean[] deleted = {true};
        // listFiles is overridden to return the locked file on every call, so deleteRecursively
        // must stop at the failed delete. It runs on a daemon thread with a 10 s join, so looping
        // fails the test instead of hanging it.
        Thread delete = new Thread(() -> deleted[0] = FileUtils.deleteRecursively(new File(top.getPath()) {
            @Override
            public File[] listFiles() { return new File[]{locked}; }
        }));
        delete.setDaemon(true);
        delete.start();
        delete.join(10000);
        // Passes only if the thread has ended and the result was false.
        assertFalse(delete.isAlive() || deleted[0]);
    }

    @Test
    public void emulatorCheck() {
        AppContext.setContext(app);
        ReflectionHelpers.setStaticField(Build.class, "BOARD", "board");
        ReflectionHelpers.setStaticField(Build.class, "BOOTLOADER", "boot");
        ShadowBuild.setBrand("brand");
        ShadowBuild.setDevice("device");
        ShadowBuild.setModel("model");
        ShadowBuild.setProduct("product");
        ShadowBuild.setHardware("hardware");
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "0123ABC");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Carrier");
        // Ordinary values in every Build field give no emulator, and an unknown serial alone does
        // not change that.
        assertFalse(EmulatorDetector.isEmulator(app));
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", Build.UNKNOWN);
        assertFalse(EmulatorDetector.isEmulator(app));
        // The operator name "Android" is enough to flag an emulator here.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Android");
        assertTrue(EmulatorDetector.isEmulator(app));
    }
}
