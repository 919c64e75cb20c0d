package com.dorrarex.SDK;

/**
 * Download errors; each one's text is a printf format for the values logged with it.
 */
public enum DownloadErrorCode {
    FILE_ERROR_CREATE("cannot create file %s"),
    DOWNLOAD_ERROR_REQUEST_FAILED("request [%s] failed, status %d, response: %s"),
    DOWNLOAD_ERROR_FAIL_BY_LENGTH_NOT_EQUAL("download [%s] to %s wrote %d bytes, content length %d"),
    API_ERROR_WHILE_SUBMIT_EXCEPTION("download failed: %s");

    private final String message;

    DownloadErrorCode(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
