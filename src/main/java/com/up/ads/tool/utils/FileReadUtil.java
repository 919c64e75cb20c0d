/*
 * Copies streams into files, creating missing parent folders, and deletes file trees recursively.
 * The path-based copyFile opens the source and hands it to the stream overload with closeStream
 * true, so that stream is closed there. Callers passing their own stream choose whether it stays
 * open for further reads.
 */
package com.up.ads.tool.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileReadUtil {
    /**
     * Copies the file, creating the target's folders; false if it fails.
     */
    public static boolean copyFile(String from, String to) {
        try {
            // A missing or unreadable source makes FileInputStream throw, which is reported as
            // false.
            return copyFile(new FileInputStream(from), to, true);
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean copyFile(InputStream in, String to, boolean closeStream) {
        File target = new File(to);
        File parent = target.getParentFile();
        // The mkdirs result is not checked; if it fails, opening the FileOutputStream fails and
        // the method returns false.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // An existing target is overwritten, and on a failed write the partly written file stays
        // in place.
        try (OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (closeStream) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Deletes the folder (or file) with everything in it.
     */
    public static void delFolder(String path) {
        delete(new File(path));
    }

    private static void delete(File file) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion.
        // Children go first because a folder must be empty before File.delete can remove it, and
        // delete results are ignored, so failures are silent.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
