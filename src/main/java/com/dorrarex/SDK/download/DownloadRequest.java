package com.dorrarex.SDK.download;

import java.io.File;

/**
 * One file to download: its url, the request id sent with it, the target file and the expected
 * MD5 (null or empty: not checked).
 */
public class DownloadRequest {
    private final String requestId;
    private final String url;
    private final File file;
    private final String hash;

    public DownloadRequest(String requestId, String url, File file, String hash) {
        this.requestId = requestId;
        this.url = url;
        this.file = file;
        this.hash = hash;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getUrl() {
        return url;
    }

    public File getFile() {
        return file;
    }

    public String getHash() {
        return hash;
    }
}
