/*
 * Keeps static SDK cache settings: the lazily resolved cache directory, the enabled flag, the
 * maximum cache size, and fixed version, prefix and config-URL values. getCacheDir resolves the
 * directory through FileUtils using the Context held by AppContext, and getSubCacheDir and
 * getWebAppPath both build on that result. setCacheEnabled(false) and reset both clear the stored
 * directory, so the next getCacheDir call resolves it again.
 */
package mobi.oneway.sdk.core;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

import mobi.oneway.sdk.device.FileUtils;

public class CacheManager {
    /**
     * volatile so a File assigned inside the synchronized block is visible to threads that read it
     * in the unlocked null check.
     */
    private static volatile File cacheDir;
    private static boolean cacheEnabled;
    private static String configEnv;
    private static int maxCacheSize = 5000;
    public static boolean debugMode;
    public static String webAppName;

    public static File getCacheDir() {
        return getCacheDir(AppContext.getContext());
    }

    public static File getCacheDir(Context context) {
        // Double-checked: once the directory exists, the lock is skipped. A null context returns
        // null without storing anything, so a later call that has a context can still resolve it.
        if (cacheDir == null && context != null) {
            synchronized ("OnewaySdkCache") {
                if (cacheDir == null) {
                    cacheDir = FileUtils.getDiskCacheDir(context, "OnewaySdkCache");
                }
            }
        }

        return cacheDir;
    }

    public static File getSubCacheDir(String prefix) {
        File cacheDir = getCacheDir();
        File subCacheDir = null;
        if (cacheDir != null) {
            File tempCacheDir = FileUtils.getSubDirectory(cacheDir, prefix);
            if (tempCacheDir != null) {
                subCacheDir = tempCacheDir;
            }
        }

        return subCacheDir;
    }

    public static void setMaxCacheSize(int maxSize) {
        maxCacheSize = maxSize;
    }

    public static void setCacheEnabled(boolean enabled) {
        if (!enabled) {
            cacheDir = null;
        }

        cacheEnabled = enabled;
    }

    public static String getConfigUrl(String env) {
        // Setting the system property oneway.config.url overrides the built-in default URL.
        return System.getProperty("oneway.config.url", "https://ads.adnetwork.example/webview/2.1.0/release/config.json");
    }

    public static boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public static int getSdkVersionCode() {
        return 210;
    }

    public static String getSdkVersionName() {
        return "2.1.0";
    }

    public static String getCachePrefix() {
        return "OnewaySdkCache-";
    }

    public static String getStoragePrefix() {
        return "OnewaySdkStorage-";
    }

    public static String getEnvironment() {
        // When configEnv is null or empty, falls back to the config URL instead.
        return TextUtils.isEmpty(configEnv) ? getConfigUrl("release") : configEnv;
    }

    public static String getWebAppPath() {
        File dir = getCacheDir();
        // Null when no cache directory can be resolved, for example before AppContext holds a
        // Context.
        return dir == null ? null : dir.getAbsolutePath() + "/OnewaySdkWebApp.html";
    }

    public static int getMaxCacheSize() {
        return maxCacheSize;
    }

    public static void reset() {
        cacheEnabled = false;
        cacheDir = null;
    }
}
