package com.up.playablead.ext;

import com.up.ads.tool.utils.Md5Utils;

import java.io.File;

/**
 * The check text of a copied playable file, for the playable ads' integrity check: the file's
 * MD5, "" when the file cannot be read.
 */
public class PlayableADCall {

    public static String notifyCheckText(String filePath) {
        try {
            if (new File(filePath).isFile()) {
                String md5 = Md5Utils.fileMd5(filePath);
                return md5 == null ? "" : md5;
            }
        } catch (Throwable ignored) {
        }
        return "";
    }
}
