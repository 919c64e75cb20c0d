/*
 * Gathers device, screen, network and app facts as plain values for request and event parameters.
 * Each method reads the platform APIs or DeviceUtils again on every call and holds no state.
 * Several are aliases returning the same value under another name: app id and package name;
 * device, privacy and Android ids; OS and system version.
 */
package com.up.ads.uff3f.advertising;

import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.up.ads.device.DeviceUtils;
import com.up.channel.Util;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Device and app facts for request and event params; the ones DeviceUtils already has come from
 * there.
 */
public class DeviceInfo {
    public static String getAppId(Context context) {
        // The app id is simply the package name.
        return getPackageName(context);
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getAdId(Context context) {
        return DeviceUtils.getAdvertisingId(context);
    }

    public static String getAndroidId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Settings.Secure can return null; "" is returned instead so the value can go into params
        // without a null check.
        return id == null ? "" : id;
    }

    public static String getDeviceId(Context context) {
        return getAndroidId(context);
    }

    public static String getPrivacyId(Context context) {
        return getAndroidId(context);
    }

    public static int getVersionCode(Context context) {
        return DeviceUtils.getVersionCode(context);
    }

    public static String getVersionName(Context context) {
        return DeviceUtils.getVersionName(context);
    }

    public static String getOsVersion(Context context) {
        // The Context is ignored; the value is the release string from Build.
        return getSysVersion();
    }

    public static String getSysVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getSdkInfo(Context context) {
        return String.valueOf(DeviceUtils.getSdkVersion());
    }

    public static String getModel() {
        return DeviceUtils.getDeviceModel();
    }

    public static String getModel(Context context) {
        return getModel();
    }

    public static String getBrand() {
        return DeviceUtils.getManufacturer();
    }

    public static String getAbi(Context context) {
        // SUPPORTED_ABIS lists ABIs by preference, so the first is the preferred one; an empty
        // array gives "".
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
    }

    /**
     * 2 for a tablet (large screen or more), 1 for a phone.
     */
    public static int getDeviceType(Context context) {
        // Masking keeps only the size class: small 1, normal 2, large 3, xlarge 4. E.g. normal
        // gives 2, below 3, so 1 (phone); xlarge gives 4, so 2 (tablet).
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? 2 : 1;
    }

    /**
     * "WIFI", "2G", "3G", "4G", "NONE" or "NA".
     */
    public static String getNetworkType(Context context) {
        return Util.getNetworkSubTypeName(DeviceUtils.getNetworkType(context));
    }

    /**
     * Type name of the active network ("WIFI", "MOBILE", ...), "" when offline.
     */
    public static String getConnection(Context context) {
        NetworkInfo info = DeviceUtils.getActiveNetwork(context);
        return info == null ? "" : info.getTypeName();
    }

    public static String getCarrier(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // No telephony service and no operator name both give "".
        String name = tm == null ? null : tm.getNetworkOperatorName();
        return name == null ? "" : name;
    }

    public static String getLanguage() {
        // Uses the JVM default locale, which can differ from the configuration locale read by the
        // Context overload.
        return Locale.getDefault().getLanguage();
    }

    public static String getLanguage(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    public static String getCountry(Context context) {
        return context.getResources().getConfiguration().locale.getCountry();
    }

    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    /**
     * "<width>x<height>" in pixels.
     */
    public static String getScreenSize() {
        // System resources need no Context; e.g. 1080 wide and 1920 high give "1080x1920".
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    public static String getDensity(Context context) {
        // The density factor as a float string, e.g. 2.75 gives "2.75" and 2.0 gives "2.0".
        return String.valueOf(context.getResources().getDisplayMetrics().density);
    }

    /**
     * "l" in landscape, "p" otherwise.
     */
    public static String getScreenOrientation(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "l" : "p";
    }

    public static boolean isNotificationEnabled(Context context) {
        // areNotificationsEnabled exists only from API 24 (N), so older releases count as enabled;
        // a missing NotificationManager counts as disabled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return true;
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return nm != null && nm.areNotificationsEnabled();
    }
}
