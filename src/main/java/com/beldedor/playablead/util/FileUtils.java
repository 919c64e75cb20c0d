/*
 * Static file helpers built on java.io streams: a gzip header check, whole-file text read and
 * write, a copy that drops a leading header, app files directory lookup and recursive deletion.
 * Each method opens and closes its own streams through closeQuietly and reports failure by
 * returning null, false or nothing rather than throwing, so callers must check results or the file
 * afterwards.
 */
package com.beldedor.playablead.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public final class FileUtils {

    /**
     * Compares the first three bytes (the gzip magic and the deflate method) position by position,
     * and every one must match. A shorter file fails because read() returns -1. A missing or
     * unreadable file gives false.
     */
    public static boolean isGzipFile(String file) {
        boolean isGzip = false;
        FileInputStream fis = null;

        // expected leading bytes of the file
        int[] b=new int[]{0x1f,0x8b,0x08};
        int count = 0;

        try {
            fis = new FileInputStream(file);
            for (int i = 0; i < b.length; i++) {
                if (fis.read() == b[i]) {
                    count++;
                }
            }
            // Matches are counted rather than stopping at the first mismatch, so all three bytes
            // are always read and the file is gzip only when the count reaches three.
            isGzip = count == b.length;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
        } finally {
            closeQuietly(fis);
        }
        return isGzip;
    }

    /**
     * Null is ignored and a failing close is only logged, which lets finally blocks close several
     * streams in a row.
     */
    public static void closeQuietly(Closeable closeable) {
        if(closeable != null){
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lines are joined with no separator, e.g. "a\nb" reads as "ab". A missing file gives an empty
     * string, while a read error gives null.
     */
    public static String readText(String path) {
        String ret = null;
        InputStream is = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        StringBuilder result = new StringBuilder();
        try {
            File file = new File(path);
            if (!file.exists())
                return result.toString();

            is = new FileInputStream(file);
            isr = new InputStreamReader(is);
            br = new BufferedReader(isr);
            String line;
            while ((line = br.readLine()) != null) {
                result.append(line);
            }

            ret = result.toString();
        } catch (Throwable e) {
        } finally {
            closeQuietly(isr);
            closeQuietly(br);
            closeQuietly(is);
        }

        return ret;
    }

    public static void copyFile(String fromPath, String toPath) {
        InputStream inputStream = null;
        FileOutputStream outputStream = null;

        File fromFile = null;
        try {
            fromFile = new File(fromPath);
            File toFile = new File(toPath);
            // The destination is created before the source is checked, so a missing source leaves
            // behind an empty destination file when none existed.
            if (!toFile.exists()) {
                toFile.createNewFile();
            }

            if (!fromFile.exists())
                return;

            inputStream = new FileInputStream(fromFile);
            // Opening without append truncates any existing destination content.
            outputStream = new FileOutputStream(toPath);

            byte[] bytes = new byte[1024];
            int i;
            // skip the first 32 bytes of the source
            inputStream.read(new byte[32]);

            while ((i = inputStream.read(bytes)) != -1) {
                outputStream.write(bytes, 0, i);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeQuietly(inputStream);
            closeQuietly(outputStream);
        }
    }

    /**
     * Overwrites any existing file and encodes with the platform default charset; failures are
     * only logged.
     */
    public static void writeText(String text, String path) {
        FileOutputStream fos = null;
        OutputStreamWriter isw = null;
        try {
            File file = new File(path);
            file.createNewFile();

            fos = new FileOutputStream(file);
            isw = new OutputStreamWriter(fos);

            isw.write(text);
            isw.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(isw);
            closeQuietly(fos);
        }
    }

    /**
     * Returns null for a null context; otherwise creates the directory if absent and returns its
     * absolute path.
     */
    public static String getFilesDirPath(Context context) {
        String path = null;
        if(context != null) {
            File dir = context.getFilesDir();
            if(!dir.exists()){
                dir.mkdirs();
            }
            path = dir.getAbsolutePath();
        }
        return path;
    }

    /**
     * The context serves only as a null guard. Directories are emptied depth-first so each
     * directory is empty by the time its own delete runs.
     */
    public static void deleteRecursive(Context context, String path) {
        if (context == null || TextUtils.isEmpty(path))
            return;

        File fileOrDirectory = new File(path);
        if (fileOrDirectory.exists()) {
            if (fileOrDirectory.isDirectory()) {
                String[] list = fileOrDirectory.list();
                for (int i = 0; i < list.length; i++) {
                    File entry = new File(fileOrDirectory, list[i]);
                    if (entry.isDirectory()) {
                        deleteRecursive(context, entry.getAbsolutePath());
                    }
                    entry.delete();
                }
            }
            fileOrDirectory.delete();
        }
    }
}
