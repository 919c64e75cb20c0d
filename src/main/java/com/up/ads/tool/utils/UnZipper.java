package com.up.ads.tool.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnZipper {
    public static final int NO_FILE = 1;
    public static final int FAILED = 2;
    public static final int SUCCESS = 3;

    /**
     * Unpacks the zip into destDir (created as needed): SUCCESS, NO_FILE when the zip is missing,
     * FAILED on a read or write error or an entry that would land outside destDir.
     */
    public static int unzip(String zipPath, String destDir) {
        File zip = new File(zipPath);
        if (!zip.isFile()) {
            return NO_FILE;
        }
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            String root = new File(destDir).getCanonicalPath() + File.separator;
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                File target = new File(destDir, entry.getName());
                if (!target.getCanonicalPath().startsWith(root)) {
                    return FAILED;
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else if (!FileReadUtil.copyFile(in, target.getPath(), false)) {
                    return FAILED;
                }
            }
            return SUCCESS;
        } catch (IOException e) {
            return FAILED;
        }
    }
}
