/*
 * Downloads one request's file over HTTP or HTTPS into a ".temp" file beside the target, resumes
 * with a byte range when a partial temp file exists, then checks length and optional hash before
 * renaming the temp file to the target path. execute decides whether an existing target is reused,
 * deleted or fetched, and download does the transfer; its finally block sends every outcome
 * without a rename to onDownloadFailed. A retry counter, set by subclasses through setRetryCount,
 * is decremented on each failure and zeroed on interruption, cancel or success, and the tracker
 * hears of failure only once it is zero or below. Outcomes are logged and reported as events, code
 * 13 on success and 14 on failure.
 */
package com.dorrarex.SDK.download;

import android.content.Context;
import android.os.Build;

import com.dorrarex.SDK.DownloadErrorCode;
import com.dorrarex.SDK.EventReporter;
import com.dorrarex.SDK.FileHashUtil;
import com.dorrarex.SDK.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

/**
 * call runs execute on the calling thread and yields the target file's absolute path.
 */
public abstract class AbstractDownloadTask implements Callable {
    private DownloadRequest request;
    private DownloadTracker tracker;
    /**
     * Remaining attempts; nothing in this class loops on it, it only decides when tracker.onFailed
     * fires.
     */
    private int retryCount;
    /**
     * When true, an existing target is deleted and fetched again without any hash check.
     */
    private boolean forceDownload;

    public AbstractDownloadTask(Context context, DownloadRequest request, DownloadConfig config, boolean forceDownload) {
        this.request = request;
        this.tracker = new DownloadTracker(context, this.request, config);
        this.forceDownload = forceDownload;
        // The system property is process-wide, so on these versions keep-alive is turned off for
        // every HttpURLConnection in the app.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }

    }

    private HttpURLConnection openConnection(String url, String requestid) throws IOException {
        String query = new URL(url).getQuery();
        URL viewurl;
        if (query != null && query.length() > 0) {
            viewurl = new URL(url + "&requestID=" + requestid);
        } else {
            viewurl = new URL(url + "?requestID=" + requestid);
        }
        Logger.debug("Dorrarex_Download", "download :" + url);
        URI uri = null;
        HttpURLConnection ucon = null;
        String httpConnProp;

        try {
            uri = viewurl.toURI();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        if (uri != null) {
            // Any scheme other than "http" is treated as an HTTPS connection.
            if (uri.getScheme().equalsIgnoreCase("http")) {
                ucon = (HttpURLConnection) viewurl.openConnection();
            } else {
                ucon = (HttpsURLConnection) viewurl.openConnection();
            }

            ucon.setRequestProperty("Connection", "Keep-Alive");

            // A stalled connect or read ends after 30 seconds with a SocketTimeoutException, which
            // download catches and treats as a retryable failure.
            ucon.setConnectTimeout(30000);
            ucon.setReadTimeout(30000);
            ucon.setUseCaches(false);
            ucon.setDoInput(true);
            ucon.setRequestMethod("GET");

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                httpConnProp = "false";
            } else {
                httpConnProp = "true";
            }

            // The keep-alive property is reset on every call, true from Froyo onward.
            System.setProperty("http.keepAlive", httpConnProp);
            ucon.setDoOutput(false);
        }

        return ucon;
    }

    /**
     * Same URL and settings as openConnection, plus an open-ended Range header: a rangeStart of
     * 4096 sends "bytes=4096-".
     */
    private HttpURLConnection openRangeConnection(String url, String requestid, long rangeStart) throws IOException {
        String query = new URL(url).getQuery();
        URL viewurl;
        if (query != null && query.length() > 0) {
            viewurl = new URL(url + "&requestID=" + requestid);
        } else {
            viewurl = new URL(url + "?requestID=" + requestid);
        }
        Logger.debug("Dorrarex_Download", "download :" + url);
        URI uri = null;
        HttpURLConnection ucon = null;
        String httpConnProp;

        try {
            uri = viewurl.toURI();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        if (uri != null) {
            if (uri.getScheme().equalsIgnoreCase("http")) {
                ucon = (HttpURLConnection) viewurl.openConnection();
            } else {
                ucon = (HttpsURLConnection) viewurl.openConnection();
            }

            ucon.setRequestProperty("Connection", "Keep-Alive");
            // Resume the transfer from the bytes already in the temp file
            ucon.setRequestProperty("Range", "bytes=" + String.valueOf(rangeStart) + "-");
            ucon.setConnectTimeout(30000);
            ucon.setReadTimeout(30000);
            ucon.setUseCaches(false);
            ucon.setDoInput(true);
            ucon.setRequestMethod("GET");

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                httpConnProp = "false";
            } else {
                httpConnProp = "true";
            }

            System.setProperty("http.keepAlive", httpConnProp);
            ucon.setDoOutput(false);
        }

        return ucon;
    }

    /**
     * Runs at the start of every download attempt, before any file or network work.
     */
    private void prepare() {
        tracker.onStart();
    }

    private void download(DownloadRequest request, File downloadfile) {
        int responseBufferSize = 256;
        int BUFFER_SIZE = 8192;
        byte[] buf = new byte[BUFFER_SIZE];
        boolean isCache = false;
        long downloadleng = 0L;
        RandomAccessFile threadfile = null;
        HttpURLConnection conn = null;
        BufferedInputStream is = null;
        BufferedOutputStream outStream = null;
        InputStream inputStream = null;

        try {
            Thread.currentThread().setName("request.download()");
            this.prepare();
            // For a target "/x/a.zip" the data first goes to "/x/a.zip.temp" and is renamed only
            // after it passes the length and hash checks.
            String downloadfilepath = request.getFile().getAbsolutePath() + ".temp";
            File tempfile = new File(downloadfilepath);
            // The size of an earlier partial temp file becomes the resume offset; a zero-length
            // temp file still sends "bytes=0-", but the later offset check then takes the
            // full-write path.
            if (tempfile.exists()) {
                downloadleng = tempfile.length();
                conn = openRangeConnection(request.getUrl(), request.getRequestId(), downloadleng);
            } else {
                if (!tempfile.getParentFile().exists()) {
                    tempfile.getParentFile().mkdirs();
                }
                try {
                    // A failed create is only logged; the FileOutputStream opened later can still
                    // create the file.
                    tempfile.createNewFile();
                } catch (Exception createError) {
                    Logger.error("Dorrarex", DownloadErrorCode.FILE_ERROR_CREATE.toString(), tempfile);
                }
                conn = openConnection(request.getUrl(), request.getRequestId());
            }

            // conn is null only when the URL could not be converted to a URI.
            if (conn != null) {
                int status = conn.getResponseCode();
                // 2xx and 3xx responses are read as content; anything else is read from the error
                // stream and treated as failure.
                if (status >= 200 && status < 400) {
                    inputStream = conn.getInputStream();
                } else {
                    inputStream = conn.getErrorStream();
                }

                is = new BufferedInputStream(inputStream);
                if (status < 200 || status >= 400) {
                    // The error body is collected byte by byte in a buffer starting at 256 bytes,
                    // logged and reported; no file is written and isCache stays false, so the
                    // finally block counts the failure.
                    ByteArrayOutputStream responseStream = new ByteArrayOutputStream(responseBufferSize);

                    int c;
                    while((c = is.read()) != -1) {
                        // An interrupted thread stops reading and zeroes the counter so the
                        // tracker reports failure at once.
                        if (Thread.currentThread().isInterrupted()) {
                            retryCount = 0;
                            break;
                        }
                        responseStream.write(c);
                    }

                    Logger.error("Dorrarex", DownloadErrorCode.DOWNLOAD_ERROR_REQUEST_FAILED.toString(), request.getUrl(), status, responseStream.toString("UTF-8"));
                    responseStream.close();
                    HashMap<String, Object> params = new HashMap();
                    params.put("downloadurl", request.getUrl());
                    params.put("error", "request [" + request.getUrl() + "] failed statusCode:" + status + "response:" + responseStream.toString("UTF-8"));
                    EventReporter.report("Dorrarex", params, 14);
                } else {
                    // Counts only the bytes written in this attempt, which is what a 206
                    // response's Content-Length covers.
                    int totalWriteLength = 0;
                    int readLength;
                    // A 200 instead of 206 means the range was ignored and the whole file follows.
                    if (downloadleng > 0L && status == HttpURLConnection.HTTP_PARTIAL) {
                        // "rws" writes data and metadata synchronously, and seeking to the old
                        // length appends: a 4096-byte temp file plus a 206 with Content-Length
                        // 1000 writes 1000 bytes at offset 4096, and 1000 equals the content
                        // length.
                        threadfile = new RandomAccessFile(downloadfilepath, "rws");
                        threadfile.seek(downloadleng);

                        while((readLength = inputStream.read(buf, 0, BUFFER_SIZE)) != -1) {
                            if (Thread.currentThread().isInterrupted()) {
                                retryCount = 0;
                                break;
                            }

                            totalWriteLength += readLength;
                            threadfile.write(buf, 0, readLength);
                        }

                        threadfile.close();
                    } else {
                        // FileOutputStream truncates the temp file, so a full 200 body replaces
                        // any partial data instead of being appended to it.
                        outStream = new BufferedOutputStream(new FileOutputStream(tempfile));
                        while((readLength = is.read(buf)) != -1) {
                            if (Thread.currentThread().isInterrupted()) {
                                retryCount = 0;
                                break;
                            }

                            totalWriteLength += readLength;
                            outStream.write(buf, 0, readLength);
                        }

                        outStream.flush();
                        outStream.close();
                    }

                    // The hash is checked only when the byte count matches and a non-empty hash is
                    // expected; on mismatch the temp file is deleted so the next attempt starts
                    // from zero.
                    Object expectedHash = request.getHash();
                    if (totalWriteLength == conn.getContentLength() && expectedHash != null && expectedHash.toString().length() > 0
                            && !FileHashUtil.hash(tempfile).equals(expectedHash)) {
                        Logger.warn("Dorrarex_Download", "downloaded file hash does not match [" + request.getUrl() + "]");
                        tempfile.delete();
                        HashMap<String, Object> params = new HashMap();
                        params.put("downloadurl", request.getUrl());
                        params.put("error", "request [" + request.getUrl() + "] hash does not match");
                        EventReporter.report("Dorrarex", params, 14);
                    } else if (totalWriteLength == conn.getContentLength()) {
                        // Renaming the temp file and setting isCache keep the finally block from
                        // counting a failure; onDownloadSuccess zeroes the counter and notifies
                        // the tracker.
                        Logger.info("Dorrarex", "downloaded success [" + request.getUrl() + "] to path: [" + tempfile + "]");
                        HashMap<String, Object> params = new HashMap();
                        params.put("downloadurl", request.getUrl().toString());
                        params.put("contentlength", Integer.valueOf(conn.getContentLength()));
                        EventReporter.report("Dorrarex", params, 13);
                        tempfile.renameTo(downloadfile);
                        isCache = true;
                        onDownloadSuccess();
                    } else {
                        // On a length mismatch the temp file is kept, so the next attempt resumes
                        // from its current length.
                        Logger.error("Dorrarex", DownloadErrorCode.DOWNLOAD_ERROR_FAIL_BY_LENGTH_NOT_EQUAL.toString(), request.getUrl(), tempfile, totalWriteLength, conn.getContentLength());
                        HashMap<String, Object> params = new HashMap();
                        params.put("downloadurl", request.getUrl());
                        params.put("error", "totalWriteLength=" + totalWriteLength + "is not equals to CntentLength" + conn.getContentLength());
                        EventReporter.report("Dorrarex", params, 14);
                    }
                }

                Logger.info("Dorrarex", "task %s success." + request.getUrl());
            } else {
                Logger.warn("Dorrarex_Download", " conn create fail ");
                --retryCount;
            }
        } catch (InterruptedIOException interruptedError) {
            // A socket timeout is an InterruptedIOException too, and is retried like other failures.
            if (!(interruptedError instanceof SocketTimeoutException)) {
                // Other interruptions zero the counter so the tracker reports failure right away.
                retryCount = 0;
            }
            Logger.error("Dorrarex", DownloadErrorCode.API_ERROR_WHILE_SUBMIT_EXCEPTION.toString(), interruptedError.getMessage());
            HashMap params = new HashMap();
            params.put("downloadurl", request.getUrl());
            params.put("error", "Got exception while trying to submit event data: " + interruptedError.getMessage());
            EventReporter.report("Dorrarex", params, 14);
        } catch (Exception downloadError) {
            // Any other exception is only logged and reported here; the finally block then
            // decrements the counter.
            Logger.error("Dorrarex", DownloadErrorCode.API_ERROR_WHILE_SUBMIT_EXCEPTION.toString(), downloadError.getMessage());
            HashMap params = new HashMap();
            params.put("downloadurl", request.getUrl());
            params.put("error", "Got exception while trying to submit event data: " + downloadError.getMessage());
            EventReporter.report("Dorrarex", params, 14);
        } finally {
            // Both the buffered and raw input streams are closed, along with any output file left
            // open by an exception, before the connection is dropped.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }

            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }

            if (threadfile != null) {
                try {
                    threadfile.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }

            if (conn != null) {
                conn.disconnect();
            }

            // Every outcome without a successful rename, including hash and length failures,
            // counts as a failed attempt.
            if (!isCache) {
                this.onDownloadFailed();
            }

        }

    }

    /**
     * With retryCount 3 a failure leaves 2 and the tracker is not told; from 1 it drops to 0 and
     * tracker.onFailed runs. An interrupted thread goes straight to 0.
     */
    private void onDownloadFailed() {
        if (!Thread.currentThread().isInterrupted()) {
            --this.retryCount;
        } else {
            this.retryCount = 0;
        }

        Logger.info("Dorrarex_Download", "downloadFileFaile, reTryCount:%d downloadFileItem_:%s", retryCount, request.getUrl());
        if (this.retryCount <= 0) {
            this.tracker.onFailed();
        }
    }

    private void onDownloadSuccess() {
        this.retryCount = 0;
        this.tracker.onSuccess();
    }

    /**
     * Sets the number of attempts; it has to be set before execute for failures to be counted down
     * from it.
     */
    protected void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public int getRetryCount() {
        return this.retryCount;
    }

    @Override
    public Object call() {
        return this.execute();
    }

    /**
     * Zeroing first means onDownloadFailed drops the counter to 0 or below, so tracker.onFailed
     * always runs; only the counter and tracker change, and a running transfer stops only if its
     * thread is interrupted.
     */
    public void cancel() {
        Logger.info("Dorrarex_Download", "cancel download %s", request.getUrl());
        this.retryCount = 0;
        this.onDownloadFailed();
    }

    /**
     * Returns the target's absolute path whether or not the download succeeded, so callers have to
     * rely on the tracker for the outcome.
     */
    public String execute() {
        File downloadfile = request.getFile();
        // An existing target is reused as a success when no hash is expected or its hash matches;
        // otherwise it is deleted and fetched again.
        if (downloadfile.exists() && !forceDownload) {
            Logger.info("Dorrarex", "request [%s] did downloaded:");
            // Reuse the existing file if no hash is expected or its hash matches the expected one
            if (request.getHash() == null || request.getHash().isEmpty() || FileHashUtil.hash(downloadfile).equals(request.getHash())) {
                onDownloadSuccess();
            } else {
                downloadfile.delete();
                download(request, downloadfile);
            }
        } else {
            // A forced download deletes only the target, so a leftover ".temp" file is still
            // resumed from its length.
            if (forceDownload && downloadfile.exists()) {
                downloadfile.delete();
            }
            download(request, downloadfile);
        }

        return request.getFile().getAbsolutePath();
    }
}
