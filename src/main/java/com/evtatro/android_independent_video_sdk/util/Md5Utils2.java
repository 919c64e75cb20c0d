/*
 * Computes MD5 hex strings for files, strings and byte arrays, and checks a string against an
 * expected hash. Each hash feeds bytes into the shared digest, then turns the 16-byte result into
 * 32 lowercase hex chars through toHexString, toHex and appendHexByte.
 */
package com.evtatro.android_independent_video_sdk.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A single static MessageDigest is shared by every call, so the hashing methods are synchronized.
 * digest() resets it after each hash.
 */
public class Md5Utils2 {
    protected static char[] HEX_DIGITS = { '0', '1', '2', '3', '4',
            '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    protected static MessageDigest digest = null;

    static {
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

    }
    /**
     * Returns the MD5 hex string of the file's content, or null on error.
     */
    public static synchronized String fileMd5(File file) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            // Maps the whole file read-only, sized by file.length(); any exception here or in
            // update is caught and leads to the null return.
            MappedByteBuffer buffer=fis.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, file.length());
            digest.update(buffer);

            return toHexString(digest.digest());
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }
    public static String md5(String string)
    {
        // Uses the platform default charset, so the hash of non-ASCII text depends on it. Locking
        // comes from the synchronized byte[] overload.
        return md5(string.getBytes());
    }

    public static synchronized String md5(byte[] bytes)
    {
        digest.update(bytes);

        return toHexString(digest.digest());
    }

    private static String toHex(byte[] buffer, int start, int len)
    {
        StringBuffer sb = new StringBuffer(len * 2);
        for (int i = start; i < start + len; i++)
            appendHexByte(buffer[i], sb);

        return sb.toString();
    }

    private static void appendHexByte(byte b, StringBuffer sb)
    {
        // Masking keeps each index in 0..15 even for negative bytes; byte -1 (0xFF) yields 'f' and
        // 'f'.
        char hi = HEX_DIGITS[(b & 0xF0) >> 4];
        char lo = HEX_DIGITS[(b & 0x0F)];

        sb.append(hi);
        sb.append(lo);
    }

    public static boolean matches(String string, String md5)
    {
        // String equality is case-sensitive, so the expected hash must be lowercase to match.
        return md5(string).equals(md5);
    }

    private static String toHexString(byte[] digest)
    {
      return toHex(digest, 0, digest.length);
    }
}
