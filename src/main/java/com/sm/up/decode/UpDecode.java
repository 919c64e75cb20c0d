package com.sm.up.decode;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Wire codec of the SDK's request and reply texts: UTF-8 bytes, XOR-ed with the key's bytes when a
 * key is given, as URL-safe Base64 without line breaks. decodeTextForString reverses
 * encodeTextForString with the same key.
 */
public class UpDecode {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final int FLAGS = Base64.NO_WRAP | Base64.URL_SAFE;

    public static String encodeTextForString(String text, String key) {
        if (text == null) {
            return null;
        }
        return Base64.encodeToString(mix(text.getBytes(UTF8), key), FLAGS);
    }

    /**
     * Returns null for null input or text that is not this encoding.
     */
    public static String decodeTextForString(String text, String key) {
        if (text == null) {
            return null;
        }
        try {
            return new String(mix(Base64.decode(text.trim(), FLAGS), key), UTF8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static byte[] mix(byte[] data, String key) {
        if (key != null && !key.isEmpty()) {
            byte[] k = key.getBytes(UTF8);
            for (int i = 0; i < data.length; i++) {
                data[i] ^= k[i % k.length];
            }
        }
        return data;
    }
}
