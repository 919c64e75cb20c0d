/*
 * Computes a file's MD5 as lowercase hex by streaming it in 8 KB chunks. A read error or missing
 * algorithm is logged as a warning and gives an empty string instead of throwing.
 */
package com.dorrarex.SDK;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileHashUtil {
    /** Lowercase hex MD5 of the file's bytes; "" when it cannot be read. */
    public static String hash(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            // The loop ends at end of stream (-1); a read into a non-empty buffer does not return
            // 0.
            for (int n; (n = in.read(buf)) > 0; ) {
                digest.update(buf, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // %02x keeps leading zeros, so each of the 16 digest bytes yields two characters
                // and the result is 32 long.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            Logger.warn("Dorrarex", "cannot hash " + file + ": " + e);
            return "";
        }
    }
}
