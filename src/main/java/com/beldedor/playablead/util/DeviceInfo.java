/*
 * Static helpers that read device state from Android system services and settings and turn it into
 * simple strings or numbers: charging source, battery fraction, volume, screen size, installed
 * packages, storage and memory sizes, time zone, country, brightness, connection type and carrier.
 * They share no state and every call queries the system again, along with small helpers for
 * deleting a file, flattening a JSON object into a map and formatting a float to two decimals.
 */
package com.beldedor.playablead.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {

    /**
     * Passing a null receiver returns the last sticky battery broadcast without registering
     * anything. Only USB and AC map to a charging label; any other plugged value, or -1 when the
     * extra is missing, gives "idle".
     */
    public static String getChargingState(Context context) {
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int plugged = intent.getIntExtra("plugged", -1);
        boolean usbCharge = plugged == BatteryManager.BATTERY_PLUGGED_USB;
        boolean acCharge = plugged == BatteryManager.BATTERY_PLUGGED_AC;
        return usbCharge?"usbCharge":(acCharge?"acCharge":"idle");
    }

    public static float getBatteryLevel(Context context) {
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Gives a fraction, not a percentage: level 45 on scale 100 returns 0.45.
        return (float)intent.getIntExtra("level", -1) / (float)intent.getIntExtra("scale", -1);
    }

    public static long getMediaVolume(Context context) {
        // The result is a raw volume step whose maximum depends on the device.
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public static boolean isMicrophoneMuted(Context context) {
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.isMicrophoneMute();
    }

    public static boolean isLargeScreen(Context context) {
        // Sizes large and xlarge count as large.
        int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Any throwable, including the not-found case, is read as not installed.
     */
    public static boolean isPackageInstalled(String packageName, Context context){
        try {
            context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (final Throwable ex) {
            return false;
        }
    }

    public static void deleteFile(String path){
        java.io.File file = new java.io.File(path);
        // The result of delete is ignored, so a failed delete is silent.
        if(file.exists())
            file.delete();

    }

    /**
     * Returns null for null, empty or unparsable input. Only top-level keys are copied; nested
     * objects and arrays stay as JSONObject or JSONArray values.
     */
    public static HashMap<String,Object> jsonToMap(String json){
        HashMap<String,Object> map = null;
        if(!TextUtils.isEmpty(json)){
            try {
                JSONObject jsonObject = new JSONObject(json);
                Iterator<String> iterator = jsonObject.keys();
                map = new HashMap<String, Object>();

                while (iterator.hasNext()) {
                    String key = iterator.next();
                    Object value = jsonObject.get(key);
                    map.put(key, value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return map;
    }


    public static String formatDecimal(float num){
        // Always two decimals using the default locale's symbols, e.g. 0.5f becomes "0.50", or
        // "0,50" where the decimal separator is a comma.
        DecimalFormat df = new DecimalFormat("0.00");
        return df.format(num);
    }

    public static long getAvailableStorage() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        // Bytes of free space on the internal data partition: 1000 free blocks of 4096 bytes give
        // 4,096,000.
        return availableBlocks * blockSize;
    }

    public static String getTimeZoneName() {
        // false asks for the standard-time name, so the result stays the same while daylight
        // saving is in effect.
        return TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
    }

    public static long getTotalStorage() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        // Total size in bytes of the same data partition used by getAvailableStorage.
        return totalBlocks * blockSize;
    }

    public static long getAvailableMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // Free memory in bytes as reported by the system.
        return mi.availMem;
    }

    public static long getTotalMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        return mi.totalMem;
    }

    public static String getCountryCode(Context context){
        // Country of the configured locale; may be an empty string when the locale has no country.
        return context.getResources().getConfiguration().locale.getCountry();
    }

    public static int getScreenBrightness(Context context){
        // Stays 0 when the setting cannot be read.
        int screenBrightness = 0;

        try {
            screenBrightness =  Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        }catch (Throwable e){
            e.printStackTrace();
        }

        return screenBrightness;
    }

    @android.annotation.SuppressLint("MissingPermission")
    public static String getNetworkType(Context context) {
        // This initial value is returned for connection types other than Wi-Fi and mobile, and
        // when an exception occurs before any branch assigns.
        String ret = "unkown";
        try {
            ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = conn.getActiveNetworkInfo();
            // No active network means "offline".
            if (networkInfo == null) {
                ret = "offline";
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                ret = "wifi";
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // Mobile radio types are grouped by generation; any radio type not listed yields
                // "unknown".
                switch (tel.getNetworkType()) {
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        ret = "3g";
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        ret = "4g";
                        break;
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        ret = "2g";
                        break;
                    default:
                        ret = "unknown";
                        break;
                }
            }

        } catch (Throwable e) {

        }
        return ret;
    }

    @android.annotation.SuppressLint("MissingPermission")
    public static String getCarrierName(Context context){
        TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Name of the currently registered network operator, as reported by the telephony service.
        return tel.getNetworkOperatorName();
    }


}
