/*
 * Maps download URLs onto files inside a private app directory obtained from the SDK context, with
 * separate resource, unzip and temp subfolders. Each directory getter creates its folder on
 * demand, so callers can write into the returned File straight away. The file getters join a
 * directory with toRelativePath(url), which keeps the result under that directory. hasResource
 * tests only whether the mapped resource file exists.
 */
package com.up.ads.file;

import android.content.Context;

import com.up.ads.UPAdsSdk;
import com.up.ads.strings.AdKeys;

import java.io.File;
import java.net.URL;

public class FilePaths {

    public static File getUnzipDir() {
        File dir = new File(getBaseDir(), AdKeys.UNZIP_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static File getResourceFile(String url) {
        return new File(getResourceDir(), toRelativePath(url));
    }

    /**
     * Every getter here goes through this method, so all of them need the SDK context to be
     * available.
     */
    private static File getBaseDir() {
        Context context = UPAdsSdk.getContext();
        File dir = context.getDir(AdKeys.BASE_DIR, Context.MODE_PRIVATE);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static File getTempDir() {
        File dir = new File(getBaseDir(), AdKeys.TEMP_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static File getUnzipFile(String url) {
        return new File(getUnzipDir(), toRelativePath(url));
    }

    public static File getResourceDir() {
        File dir = new File(getBaseDir(), AdKeys.RESOURCE_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static boolean hasResource(String url) {
        return getResourceFile(url).exists();
    }

    // URLs keep only their path, other values lose everything up to the first colon;
    // leading separators are stripped afterwards and "." and ".." segments are dropped.
    protected static String toRelativePath(String path) {
        if (path.startsWith(AdKeys.URL_PREFIX_PRIMARY) || path.startsWith(AdKeys.URL_PREFIX_SECONDARY)) {
            try {
                // If parsing throws, the value is kept whole and only the later cleanup applies.
                path = new URL(path).getPath();
            } catch (Throwable throwable) { }
        } else {
            int colon = path.indexOf(":");
            if (colon >= 0) {
                path = path.substring(colon + 1);
            }
        }
        while (path.startsWith("/") || path.startsWith("\\")) {
            path = path.substring(1);
        }
        StringBuilder relative = new StringBuilder();
        // Example for a value matching neither prefix: "res:/x/./y.png" becomes "/x/./y.png", then
        // "x/./y.png", and the segments x, . and y.png give "x/y.png". Backslashes are stripped
        // only at the start; inside the path they stay part of a segment.
        for (String segment : path.split("/")) {
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) {
                continue;
            }
            if (relative.length() > 0) {
                relative.append('/');
            }
            relative.append(segment);
        }
        return relative.toString();
    }
}
