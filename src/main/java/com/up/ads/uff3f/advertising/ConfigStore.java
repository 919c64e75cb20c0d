/*
 * Reads and writes single values in one private SharedPreferences file, looked up again from the
 * Context on every call. Writes go through apply(), so the in-memory values change at once while
 * the disk write happens later in the background. The set methods are aliases of the matching put
 * methods.
 */
package com.up.ads.uff3f.advertising;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's stored settings (SharedPreferences "up_ads_config"). Missing values read as false, 0
 * or null.
 */
public class ConfigStore {
    private static final String FILE = "up_ads_config";

    private static SharedPreferences prefs(Context context) {
        // MODE_PRIVATE limits the file to this app; changing FILE would leave values already
        // stored on devices behind under the old name.
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static boolean contains(Context context, String key) {
        // Lets callers tell a stored false, 0 or null apart from a key that was never written.
        return prefs(context).contains(key);
    }

    public static boolean getBoolean(Context context, String key) {
        // Reading a key stored with another type makes SharedPreferences throw ClassCastException,
        // so each key must keep one type.
        return prefs(context).getBoolean(key, false);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static void setBoolean(Context context, String key, boolean value) {
        putBoolean(context, key, value);
    }

    public static int getInt(Context context, String key) {
        return prefs(context).getInt(key, 0);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static long getLong(Context context, String key) {
        return prefs(context).getLong(key, 0L);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static String getValue(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    public static void putValue(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void setString(Context context, String key, String value) {
        putValue(context, key, value);
    }

    public static void remove(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }
}
