/*
 * Computes MD5 digests of files or streams as lowercase hex. The path and File forms open the file
 * and delegate to the stream form, which reads to the end and closes the stream only when asked.
 */
package com.up.ads.tool.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Lowercase MD5 hex of a file or stream; null when it cannot be read.
 */
public class Md5Utils {
    public static String fileMd5(String path) {
        return fileMd5(new File(path));
    }

    public static String fileMd5(File file) {
        try {
            return fileMd5(new FileInputStream(file), true);
        } catch (IOException e) {
            return null;
        }
    }

    public static String fileMd5(InputStream in, boolean closeStream) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                md.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : md.digest()) {
                // Masking with 0xff makes each byte non-negative so it prints as exactly two
                // digits, e.g. -1 gives "ff" and 10 gives "0a"; the 16 digest bytes give 32
                // characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        } finally {
            if (closeStream) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
