package com.up.ads.dexload;

import android.content.Context;

import com.up.ads.core.config.AdConfigManager;
import com.up.ads.tool.AdLog;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import dalvik.system.DexClassLoader;

/**
 * Loads the ad-network plug-ins (dex or jar files named after the aff names, in the app's
 * "up_dex" folder) and finds classes in them before the app's own.
 */
public class DexLoadHelper {
    private static final String DEX_DIR = "up_dex";
    private static ClassLoader apkClassLoader;
    // plug-in file path -> its class loader, in load order
    private static final Map<String, ClassLoader> pluginLoaders = new LinkedHashMap<>();

    public static void cacheApkClassLoader(Context context) {
        if (context != null) {
            apkClassLoader = context.getClassLoader();
        }
    }

    private static File getDexDir(Context context) {
        return new File(context.getFilesDir(), DEX_DIR);
    }

    /**
     * Loads the plug-in of each name that has a file, then reports the loading done.
     */
    public static void loadDexes(Context context, List<String> affNames) {
        if (context != null && affNames != null) {
            File dir = getDexDir(context);
            for (String name : new ArrayList<>(affNames)) {
                for (String ext : new String[]{".dex", ".jar", ".apk"}) {
                    File file = new File(dir, name + ext);
                    if (file.isFile()) {
                        loadDexFile(file.getAbsolutePath(), false);
                        break;
                    }
                }
            }
        }
        notifyDexLoaded(context);
    }

    /**
     * Loads one plug-in file; reload loads it again even when it was loaded before.
     */
    public static boolean loadDexFile(String path, boolean reload) {
        File file = new File(path);
        if (!file.isFile()) {
            return false;
        }
        synchronized (pluginLoaders) {
            if (pluginLoaders.containsKey(path) && !reload) {
                return true;
            }
            try {
                File optDir = new File(file.getParentFile(), "opt");
                optDir.mkdirs();
                ClassLoader parent = apkClassLoader != null ? apkClassLoader : DexLoadHelper.class.getClassLoader();
                pluginLoaders.put(path, new DexClassLoader(path, optDir.getAbsolutePath(), null, parent));
                return true;
            } catch (Throwable e) {
                AdLog.e("DexLoadHelper loadDexFile " + path + ": " + e);
                return false;
            }
        }
    }

    public static void notifyDexLoaded(Context context) {
        AdLog.i("DexLoadHelper plug-ins loaded: " + pluginLoaders.keySet());
        AdConfigManager.getInstance().onDexLoaded();
    }


    /**
     * The class from the plug-ins first, then from the app; null when nobody has it.
     */
    public static Class<?> loadClass(String name) {
        synchronized (pluginLoaders) {
            for (ClassLoader loader : pluginLoaders.values()) {
                try {
                    return loader.loadClass(name);
                } catch (Throwable ignored) {
                }
            }
        }
        try {
            return Class.forName(name, false, apkClassLoader != null ? apkClassLoader : DexLoadHelper.class.getClassLoader());
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * The plug-in file a class came from, or "apk" for the app's own classes.
     */
    public static String getSourceName(Class<?> cls) {
        synchronized (pluginLoaders) {
            for (Map.Entry<String, ClassLoader> entry : pluginLoaders.entrySet()) {
                if (cls.getClassLoader() == entry.getValue()) {
                    return new File(entry.getKey()).getName();
                }
            }
        }
        return "apk";
    }
}
