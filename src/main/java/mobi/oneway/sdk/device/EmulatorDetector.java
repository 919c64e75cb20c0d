/*
 * Guesses whether the app runs on an emulator by checking build properties, QEMU files and pipes,
 * the tty driver list, the network operator name, the build serial and /proc/cpuinfo. isEmulator
 * runs these checks in that order and stops at the first that reports true. Each check is public
 * and can also be called alone. Several log their verdict; checkQemuDrivers logs through
 * android.util.Log directly, so its lines appear whatever Logger's debug flag.
 */
package mobi.oneway.sdk.device;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import mobi.oneway.sdk.info.DeviceInfo;

public class EmulatorDetector {

    public static boolean checkQemuPipes() {
        final String[] known_pipes = {
                "/dev/socket/qemud",
                "/dev/qemu_pipe",
        };

        for (String p : known_pipes) {
            File f = new File(p);
            if (f.exists()) {
                Logger.debug("Find pipes!");
                return true;
            }
        }

        Logger.debug("Not Find pipes!");
        return false;
    }

    public static boolean isEmulator(Context context) {
        // Short-circuit ||: the shell call in checkCpuInfo runs only when every earlier check
        // returned false.
        return checkBuildProps() ||
                checkEmulatorFiles() ||
                checkQemuPipes() ||
                checkQemuDrivers() ||
                checkOperatorName() ||
                checkSerial(context) ||
                checkCpuInfo();
    }

    public static boolean checkCpuInfo() {
        String cpuinfo = ShellUtils.execute("/system/bin/cat", "/proc/cpuinfo");
        // Only an output of exactly N/A counts as an emulator; any other text, including error
        // strings from ShellUtils, is searched for "intel" or "amd".
        if (cpuinfo.equals("N/A")) {
            return true;
        }
        return StringUtils2.containsAny(cpuinfo, "intel", "amd");
    }

    public static boolean checkSerial(Context context) {
        String buildSerial = Build.SERIAL;
        if (buildSerial != null) {
            // From Android 8 apps read "unknown" as the serial of every device.
            return StringUtils2.equalsAny(buildSerial.toLowerCase(), "android", "unknown")
                    && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !Build.UNKNOWN.equalsIgnoreCase(buildSerial));
        }
        // A null serial is treated as an emulator sign.
        return true;
    }

    public static boolean checkOperatorName() {
        String androidNetworkOperator = "android";

        String operatorName = DeviceInfo.getOperatorName();

        // Calling equalsIgnoreCase on the literal keeps a null operator name from throwing and
        // counts it as not an emulator.
        if (androidNetworkOperator.equalsIgnoreCase(operatorName)) {
            Logger.verbose("Result:", "Find Emulator by OperatorName!");
            return true;
        } else {
            Logger.verbose("Result:", "Not Find Emulator by OperatorName!");
            return false;
        }
    }

    public static Boolean checkQemuDrivers() {
        final String[] known_qemu_drivers = {"goldfish"};

        try {
            String driver_content = FileUtils.readFileAsString("/proc/tty/drivers");
            for (String known_qemu_driver : known_qemu_drivers) {
                if (driver_content.contains(known_qemu_driver)) {
                    Log.i("Result:", "Find know_qemu_drivers!");
                    return true;
                }
            }
            Log.i("Result:", "Not Find known_qemu_drivers!");
        } catch (IOException e) {
            Logger.error("Exception on checkQEmuDriverFile: ", e);
        }
        return false;
    }

    public static Boolean checkEmulatorFiles() {
        final String[] known_files = {
                "/system/lib/libc_malloc_debug_qemu.so",
                "/sys/qemu_trace",
                "/system/bin/qemu-props"
        };

        for (String path : known_files) {
            File qemu_file = new File(path);
            if (qemu_file.exists()) {
                Logger.verbose("Result:", "Find Emulator Files!");
                return true;
            }
        }
        Logger.verbose("Result:", "Not Find Emulator Files!");

        return false;
    }

    public static Boolean checkBuildProps() {

        // Any one of these is enough: "unknown" board or bootloader, "generic" brand or device,
        // "sdk" model or product, or "goldfish" hardware.
        if (StringUtils2.equalsAny("unknown", Build.BOARD, Build.BOOTLOADER) ||
                StringUtils2.equalsAny("generic", Build.BRAND, Build.DEVICE) ||
                StringUtils2.equalsAny("sdk", Build.MODEL, Build.PRODUCT) ||
                "goldfish".equals(Build.HARDWARE)) {
            Logger.verbose("Result:", "Find Emulator by EmulatorBuild!");
            return true;
        }

        Logger.verbose("Result:", "Not Find Emulator by EmulatorBuild!");
        return false;
    }
}
