/*
 * Resolves a directory on external storage for this app and remembers the first non-empty answer
 * in a static field for later calls. On API 19 and above the path comes from getPrimaryStorage,
 * which tries a storage volume found by reflection, then "/sdcard/", then a path derived from the
 * OBB directory, then the external files directory, and the result is created if missing. Below
 * API 19, getExternalFallback picks a writable mount point parsed from the "mount" command output
 * by readMountedPaths. A failed lookup is not cached, so the next call tries again.
 */
package com.up.ads.device;

import android.content.Context;
import android.os.Build;
import android.os.storage.StorageManager;
import android.text.TextUtils;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Locale;

public class StorageDirs {
    /**
     * Holds the first non-empty result of getStorageDir; stays null until a lookup succeeds.
     */
    private static String cachedDir = null;

    public static String getStorageDir(Context context) {
        if (cachedDir != null) {
            return cachedDir;
        }
        String storageDir = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            storageDir = getPrimaryStorage(context);
            if (!TextUtils.isEmpty(storageDir)) {
                File dir = new File(storageDir);
                // If mkdirs fails, the path is dropped and returns null, so a directory that
                // cannot be created is never cached.
                if (!dir.exists()) {
                    try {
                        dir.mkdirs();
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                    if (!dir.exists()) {
                        storageDir = null;
                    }
                }
            }
        } else {
            // Below API 19 the chosen path is returned as is, without checking or creating it.
            storageDir = getExternalFallback(context);
        }
        if (!TextUtils.isEmpty(storageDir)) {
            cachedDir = storageDir;
        }
        return storageDir;
    }

    /**
     * Returns the path of the first storage volume whose removable state equals {@code flag}.
     */
    private static String getVolumePath(Context context, boolean flag) {
        // Reads StorageManager.getVolumeList and StorageVolume.getPath/isRemovable through
        // reflection; any failure, or no volume matching the flag, yields null.
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        try {
            Class<?> storageVolumeClass = Class.forName("android.os.storage.StorageVolume");
            Method getVolumeList = storageManager.getClass().getMethod("getVolumeList", new Class[0]);
            Method getPath = storageVolumeClass.getMethod("getPath", new Class[0]);
            Method isRemovable = storageVolumeClass.getMethod("isRemovable", new Class[0]);
            Object value = getVolumeList.invoke(storageManager, new Object[0]);
            int length = Array.getLength(value);
            for (int i = 0; i < length; ++i) {
                Object volume = Array.get(value, i);
                String path = (String) getPath.invoke(volume, new Object[0]);
                boolean isRemovableResult = (boolean) isRemovable.invoke(volume, new Object[0]);
                // The first volume in list order whose removable state matches wins; later matches
                // are ignored.
                if (flag == isRemovableResult) {
                    return path;
                }
            }
        } catch (ClassNotFoundException ignored) {
            ignored.printStackTrace();
        } catch (InvocationTargetException ignored) {
            ignored.printStackTrace();
        } catch (NoSuchMethodException ignored) {
            ignored.printStackTrace();
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
        return null;
    }

    /**
     * Parses the output of "mount" for writable vold-mounted volumes.
     */
    private static HashSet<String> readMountedPaths() {
        final HashSet<String> paths = new HashSet<String>();
        String output = "";
        try {
            InputStream inputStream = null;
            try {
                final ProcessBuilder processBuilder = new ProcessBuilder();
                // Merges stderr into stdout and waits for the process to exit before reading, so
                // the whole output is collected after it finishes.
                final Process process = processBuilder.command(new String[] { "mount" }).redirectErrorStream(true).start();
                process.waitFor();
                inputStream = process.getInputStream();
                final byte[] buffer = new byte[1024];
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    output = output + new String(buffer, 0, read);
                }
            }
            finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
        }
        catch (Throwable ex) {
            ex.printStackTrace();
        }
        try {
            final String[] lines = output.split("\n");
            for (int count = lines.length, i = 0; i < count; ++i) {
                final String line = lines[i];
                // Keeps only lines without "asec", mentioning vold, one of the listed file systems
                // and "rw"; then each whitespace token that starts with "/" and does not contain
                // "vold" is a mount point, so a device token like "/dev/block/vold/x" is skipped
                // while "/mnt/ext" is kept.
                if (!line.toLowerCase(Locale.US).contains("asec")) {
                    if (line.matches("(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4).*rw.*")) {
                        for (String token : line.split(" ")) {
                            if (token.startsWith("/") && !token.toLowerCase(Locale.US).contains("vold")) {
                                paths.add(token);
                            }
                        }
                    }
                }
            }
            // Returns an empty set when the command produced no output or failed to start.
            return paths;
        }
        catch (Throwable th) {
            th.printStackTrace();
        }
        return null;
    }

    private static String getExternalFallback(Context context) {
        HashSet<String> mountPointSet = readMountedPaths();
        String fallbackPath = null;
        File externalFilesDir = context.getExternalFilesDir(null);
        if (externalFilesDir != null) {
            String exFilesDir = externalFilesDir.getAbsolutePath();
            // Takes the first mount point, in HashSet iteration order, that is not a prefix of the
            // external files directory, so a volume other than the one already holding the app's
            // files is preferred.
            for (String mountPoint : mountPointSet) {
                if (fallbackPath == null && !exFilesDir.startsWith(mountPoint)) {
                    fallbackPath = mountPoint;
                }
            }
            // With no such mount point the external files directory itself is used; if
            // getExternalFilesDir returns null, the result is null.
            if (fallbackPath == null) {
                fallbackPath = exFilesDir;
            }
        }
        return fallbackPath;
    }

    private static String getPrimaryStorage(Context context) {
        // Passes false, so the primary (non-removable) volume is looked for first.
        String rootDir = getVolumePath(context, false);
        if (TextUtils.isEmpty(rootDir)) {
            // try 1
            rootDir = "/sdcard/";
            File sdcard = new File(rootDir);
            if (!sdcard.exists()) {
                // try 2
                File obbDir = context.getObbDir();
                if (obbDir != null && obbDir.exists()) {
                    File parent = obbDir.getParentFile();
                    // Steps up one more level when the OBB parent ends in "/obb", so the data path
                    // below is built beside the obb directory.
                    if (parent.getAbsolutePath().endsWith("/obb")) {
                        parent = parent.getParentFile();
                    }
                    if (parent != null && parent.exists()) {
                        File dataDir = new File(parent, "data/" + context.getPackageName() + "/files");
                        return dataDir.getAbsolutePath();
                    }
                }
                File filesDir = context.getExternalFilesDir(null);
                // try 3
                return filesDir == null ? null : filesDir.getAbsolutePath();
            }
        }
        File filesDir = context.getExternalFilesDir(null);
        // Appends the app's own files folder to the root; for root "/sdcard/" and package "com.x"
        // this gives "/sdcard/Android/data/com.x/files".
        File dataDir = new File(rootDir, "Android/data/" + context.getPackageName() + "/files");
        return dataDir.getAbsolutePath();
    }
}
