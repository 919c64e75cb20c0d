package com.up.ads.tool.utils;

import android.content.Context;

import com.up.ads.device.DeviceUtils;

import java.io.File;

public class StringUtils {
    /**
     * Writes content as UTF-8 to fileName in the app's files folder.
     */
    public static void saveStringToFile(Context context, String fileName, String content) {
        DeviceUtils.writeStringToFile(content, new File(context.getFilesDir(), fileName));
    }

    /**
     * Lowercase MD5 hex of the text; "" for null or on failure.
     */
    public static String getMd5Value(String text) {
        try {
            return text == null ? "" : DeviceUtils.md5Hex(text);
        } catch (Exception e) {
            return "";
        }
    }
}
