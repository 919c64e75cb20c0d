/*
 * Gathers device, network, package and process facts for the ad code, plus small file, stream and
 * hashing helpers. Two identifiers persist in PrefStore: the advertising ID under "send_gaid", and
 * a random MD5-hashed UUID under "send_openid" that is created once. The advertising ID is first
 * looked for through AdvertisingIdHelper when the Play services client class exists, and otherwise
 * through AdIdFetcher's direct service binding. Process identity comes from getProcessName, which
 * both isMainProcess and getProcessHash use. Most methods catch their own exceptions and return an
 * empty string, zero, null or false instead of throwing.
 */
package com.up.ads.device;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.up.ads.core.common.Common;
import com.up.ads.core.device.prefs.PrefStore;
import com.up.ads.core.settings.AdSettings;
import com.up.ads.report.DebugLog;
import com.up.ads.uff3f.advertising.AdvertisingIdHelper;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class DeviceUtils {

    /**
     * Returns a 32-character lowercase MD5 hex of a fresh random UUID, or "" if hashing throws.
     */
    public static String generateUuidHash() {
        String hash = "";
        try {
            hash = md5Hex(UUID.randomUUID().toString());
        } catch (Exception ignored) {

        }
        return hash;
    }

    public static String getAdvertisingId(Context context) {
        String gaid = "";
        try {
            // A previously stored non-empty ID is returned right away, so the lookups below run
            // only until one succeeds.
            gaid = PrefStore.getString("send_gaid");
            if (!TextUtils.isEmpty(gaid)) {
                return gaid;
            }
            Class<?> advClz = null;
            try {
                advClz = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            } catch (Throwable ignored) {
            }
            // The class lookup only decides whether AdvertisingIdHelper is worth trying; its
            // absence sends the lookup straight to the binding path below.
            if (AdSettings.Debug.enabled) {
                DebugLog.log("====>\u00a0xxx\uff0cgetGaid, AdvertisingIdClient exist:" + (advClz != null));
            }
            if (advClz != null) {
                gaid = AdvertisingIdHelper.getAdvertisingId(context);
            }
            if (TextUtils.isEmpty(gaid)) {
                if (AdSettings.Debug.enabled) {
                    DebugLog.log("====>\u00a0xxx, getGaid, try to bind google player service");
                }
                // AdIdFetcher throws on the main thread or when binding fails; the outer catch
                // turns any such failure into "", and nothing is stored.
                AdIdFetcher.AdIdInfo adIdInfo = AdIdFetcher.fetchAdInfo(context);
                gaid = adIdInfo.getId();
            }
            if (!TextUtils.isEmpty(gaid)) {
                PrefStore.putString("send_gaid", gaid);
            }
        } catch (Throwable ignored) {
            gaid = "";
        }
        return gaid;
    }

    public static String getOpenId() {
        String openId = "";
        // Returns "" while PrefStore is not ready; otherwise the ID is generated on first call and
        // the stored value is reused afterwards.
        if (PrefStore.isReady()) {
            openId = PrefStore.getString("send_openid");
            if (TextUtils.isEmpty(openId)) {
                openId = generateUuidHash();
                PrefStore.putString("send_openid", openId);
            }
        }
        return openId;
    }

    public static boolean isMainProcess(Context context) {
        if (context == null) {
            return false;
        }
        // True only when the current process name equals the package name; a null context or
        // unknown process name gives false.
        return isProcessMatchingPackage(context, getProcessName(context));
    }

    private static boolean isProcessMatchingPackage(Context context, String processName) {
        return processName != null && context != null && context.getPackageName().equals(processName);
    }

    public static int getNetworkType(Context context) {
        // Result codes: 1 for Wi-Fi connected or connecting, 2, 3 or 4 for mobile by subtype, -1
        // when mobile is not available or not connecting, and 0 for a null context, an unlisted
        // subtype or an exception.
        int networkType = 0;
        if (context == null) {
            return networkType;
        }
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            // Wi-Fi is checked first, so a device with both links reports 1.
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                networkType = 1;// Wi-Fi
            } else {
                networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnectedOrConnecting()) {

                    int subtype = networkInfo.getSubtype();

                    // Maps the mobile subtype to a generation as marked on each case; for example
                    // LTE gives 4, and TD_SCDMA and IWLAN are counted with 3.
                    switch (subtype) {
                        case TelephonyManager.NETWORK_TYPE_GPRS: //2G
                        case TelephonyManager.NETWORK_TYPE_EDGE: //2G
                        case TelephonyManager.NETWORK_TYPE_CDMA: //2G
                        case TelephonyManager.NETWORK_TYPE_1xRTT: //2G
                        case TelephonyManager.NETWORK_TYPE_IDEN: //2G
                            networkType = 2;
                            break;
                        case TelephonyManager.NETWORK_TYPE_UMTS: //3G
                        case TelephonyManager.NETWORK_TYPE_EVDO_0: //3G
                        case TelephonyManager.NETWORK_TYPE_EVDO_A: //3G
                        case TelephonyManager.NETWORK_TYPE_HSDPA: //3G
                        case TelephonyManager.NETWORK_TYPE_HSUPA: //3G
                        case TelephonyManager.NETWORK_TYPE_HSPA: //3G
                        case TelephonyManager.NETWORK_TYPE_EVDO_B: //3G
                        case TelephonyManager.NETWORK_TYPE_EHRPD: //3G
                        case TelephonyManager.NETWORK_TYPE_HSPAP: //3G
                        case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                        case TelephonyManager.NETWORK_TYPE_IWLAN:
                            networkType = 3;
                            break;
                        case TelephonyManager.NETWORK_TYPE_LTE: //4G
                            networkType = 4;
                            break;
                        default:
                            break;
                    }
                } else {
                    networkType = -1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return networkType;
    }

    /**
     * Returns null if the connectivity service lookup throws or no network is active.
     */
    public static NetworkInfo getActiveNetwork(Context context) {
        NetworkInfo networkInfo = null;
        try {
            final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            networkInfo = cm.getActiveNetworkInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return networkInfo;
    }

    /**
     * 是否有网络连接
     */
    public static boolean isNetworkConnected(Context context) {
        return isConnected(getActiveNetwork(context));
    }

    /**
     * networkInfo是否连通
     */
    public static boolean isConnected(NetworkInfo networkInfo) {
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Returns null when the file does not exist or cannot be opened; the stream is closed by
     * readStream.
     */
    public static String readFileText(File file) {
        String text = null;
        try {
            if (file.exists()) {
                text = readStream(new FileInputStream(file), true);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return text;
    }


    /**
     * Reads one byte at a time into memory, decodes the bytes as UTF-8 and turns every CRLF into
     * LF; returns null on any failure.
     */
    public static String readStream(InputStream ins, boolean closeStream) {
        String text = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int i = -1;
            while ((i = ins.read()) != -1) {
                baos.write(i);
            }
            byte[] data = baos.toByteArray();
            baos.close();
            text = new String(data, "UTF-8");
            return text.replaceAll("\\r\\n", "\n");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is closed only when the caller asks, so callers passing false keep
            // ownership of it.
            if (closeStream) {
                if (ins != null) {
                    try {
                        ins.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return text;
    }

    /**
     * MD5 of the input as lowercase hex.
     */
    public static String md5Hex(String input) throws NoSuchAlgorithmException {
        char[] DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd',
                'e', 'f'};
        byte[] bytesOfInput = input.getBytes();
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(bytesOfInput, 0, bytesOfInput.length);
        byte[] bytes = md.digest();
        // Each digest byte becomes two hex characters, so the 16-byte MD5 gives 32 characters.
        int l = bytes.length;
        char[] out = new char[l << 1];
        int i = 0;
        for (int j = 0; i < l; i++) {
            // Masking before the shift drops the sign of the byte: 0xAB gives (0xF0 & 0xAB) >>> 4
            // = 0xA, then 0x0F & 0xAB = 0xB, which is "ab".
            out[j++] = DIGITS[(0xF0 & bytes[i]) >>> 4];
            out[j++] = DIGITS[0x0F & bytes[i]];
        }
        return new String(out);
    }

    /**
     * Joins two values into the fixed "2...XX...^^^^00,00" format.
     */
    public static String formatPair(String left, String right) {
        // For example left "a" and right "b" give "2aXXb^^^^00,00".
        return "2" + left + "XX" + right + "^^^^00,00";
    }

    public static String getProcessHash(Context context) {
        String process = "";
        try {
            process = getProcessName(context);
            boolean isMainProcess = isProcessMatchingPackage(context, process);
            if (AdSettings.Debug.verbose) {
                DebugLog.log("|   processName: " + process);
                DebugLog.log("| isMainProcess: " + isMainProcess);
            }
            // Only a named non-main process is hashed; the main process and an unknown name both
            // give "".
            if (!TextUtils.isEmpty(process) && !isMainProcess) {
                process = md5Hex(process);
            } else {
                process = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return process;
    }

    public static String getDeviceModel() {
        String model = "";
        try {
            // Spaces in the model name become underscores.
            model = Build.MODEL.replace(" ", "_");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return model;
    }

    @SuppressLint("NewApi")
    public static int getSdkVersion() {
        int version = 0;
        try {
            version = Build.VERSION.SDK_INT;
        } catch (Exception e) {
            e.printStackTrace();
            // assign as 0 default value
        }
        return version;
    }

    @SuppressLint("NewApi")
    public static String getManufacturer() {
        String manu = "";
        try {
            manu = Build.MANUFACTURER.replace(" ", "_");
        } catch (Exception e) {
            e.printStackTrace();
            // assign as "" default value
        }
        return manu;
    }

    @SuppressLint("NewApi")
    public static String getChannelName(Context context) {
        String channelName = "";
        try {
            if (TextUtils.isEmpty(channelName)) {
                channelName = Common.getInstance().getConfig().channel;
                if (null == channelName) {
                    channelName = "";
                }
            }
        } catch (Exception e) {
            // assign as "" default value
        }
        // A null config channel always comes back as "", and any exception while reading the
        // config also leaves "".
        return channelName == null ? "" : channelName;
    }

    public static String getExtraChannel(Context context) {
        return "";
    }

    public static String getChannelTag(Context context) {
        String key = "";
        try {
            key = "" + "_" + "";

            // Truncation caps the key at 61 characters.
            if (key.length() > 61) {
                key = key.substring(0, 61);
            }
        } catch (Exception e) {
            key = "";
        }
        return key;
    }

    @SuppressLint("NewApi")
    public static String buildChannelKey(Context context) {
        String channelName = getChannelName(context);
        String extraChannel = getExtraChannel(context);
        // An extra channel equal to the main channel is dropped so it is not repeated in the key.
        if (null == extraChannel || extraChannel.equals(channelName)) {
            extraChannel = "";
        }

        // Both separators are always present; channel "gp" with an empty extra channel gives
        // "gp__".
        return channelName + "_" + extraChannel + "_";
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        // Both screen methods read metrics of the default display through the window service, so
        // the values follow its current orientation.
        display.getMetrics(metrics);
        return metrics.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        display.getMetrics(metrics);
        return metrics.heightPixels;
    }

    /**
     * Returns false for a null string or when opening, writing or closing (which flushes the
     * buffered text) throws.
     */
    public static boolean writeStringToFile(String text, File localFile) {
        boolean isSuccess = true;
        if (null != text) {
            FileOutputStream fileOutputStream = null;
            OutputStreamWriter outputStreamWriter = null;
            BufferedWriter writer = null;
            Exception exception = null;
            try {
                fileOutputStream = new FileOutputStream(localFile);
                outputStreamWriter = new OutputStreamWriter(fileOutputStream, "UTF-8");
                writer = new BufferedWriter(outputStreamWriter);
                writer.write(text);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                exception = e;
            } catch (Exception e) {
                exception = e;
            } finally {
                try {
                    // Closing the BufferedWriter flushes the buffered text to the file.
                    if (writer != null) {
                        writer.close();
                    }
                    if (outputStreamWriter != null) {
                        outputStreamWriter.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    exception = e;
                }
            }
            if (exception != null) {
                isSuccess = false;
            }
        } else {
            isSuccess = false;
        }
        return isSuccess;
    }

    public static int getVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            // Any lookup failure returns 0 instead of throwing.
            return packageInfo.versionCode;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return 0;
    }

    public static String getVersionName(Context context) {
        String packageVersionName = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            // Returns "" only when the lookup throws; a null versionName from the package info is
            // passed through.
            packageVersionName = packageInfo.versionName;
        } catch (Throwable ignored) {
        }
        return packageVersionName;
    }

    public static long getTodayStartMillis() {
        long timeOfTodayStart = 0;
        try {
            // Clears the time fields of the current moment in the default time zone, giving local
            // midnight of today in epoch milliseconds, or 0 if that throws.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            timeOfTodayStart = cal.getTimeInMillis();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return timeOfTodayStart;
    }

    public static String getProcessName(Context context) {
        String processName = null;
        try {
            // find this pid among the running app processes
            ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
            List<ActivityManager.RunningAppProcessInfo> processInfoList = am.getRunningAppProcesses();
            if (processInfoList != null) {
                for (ActivityManager.RunningAppProcessInfo info : processInfoList) {
                    // Matches the running process list against this process's pid; returns null
                    // when the list is null, no entry matches, or the lookup throws.
                    if (info.pid == android.os.Process.myPid() && info.processName != null) {
                        processName = info.processName;
                        break;
                    }
                }
            }
        } catch (Throwable ignore) {

        }
        return processName;
    }
}
