/*
 * Base for HTTP calls run off the calling thread. Subclasses supply the base URL, parameters, user
 * agent and the retry and empty-body policies, and startRequest() runs a RequestTask on a cached
 * thread pool shared by all requests. GET carries the parameters in the query string, while POST
 * sends the same encoding as a form body. The body, read only for status 200, goes to the listener
 * with the status code. Otherwise the listener is not called, and an empty result either triggers
 * an immediate new attempt or ends the request.
 */
package com.up.ads.net;

import android.text.TextUtils;

import com.up.ads.net.log.Logger;
import com.up.ads.net.config.debug.NetConfig;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class HttpRequest {

    /**
     * Created on the first start, under a class-level lock.
     */
    private static ExecutorService executor;

    private ResponseCallback listener;

    /**
     * Set by startRequest() and cleared by markIdle() on every exit path of RequestTask; while
     * set, further startRequest() calls are ignored.
     */
    private boolean running;
    /**
     * Only ever grows; subclasses can read it through getRetryCount() inside shouldRetry() to cap
     * attempts.
     */
    private int retryCount;

    public boolean acceptsEmptyBody() {
        return false;
    }

    public abstract boolean allowsNullParams();

    public abstract String getBaseUrl();

    public abstract String getUserAgent();

    /**
     * Ignores a null map, an empty key or a null value, so absent values never reach the request.
     */
    public void putParam(Map<String, String> map, String key, String value) {
        if (map != null && !TextUtils.isEmpty(key) && value != null) {
            map.put(key, value);
        }
    }

    public abstract boolean shouldRetry();

    public boolean isPost() {
        return false;
    }

    // Appends the URL-encoded parameters to base; with an empty base only the query is returned.
    private String buildUrl(Map map, String base) {
        // A null map yields the base as is, so a POST with no parameters sends an empty body.
        if (map == null) {
            return base;
        }
        StringBuilder query = new StringBuilder();
        for (String key : (Set<String>) map.keySet()) {
            String value = (String) map.get(key);
            if (query.length() > 0) {
                query.append('&');
            }
            if (value == null) {
                value = "";
            }
            // UTF-8 is a charset every Java platform must support, so this catch is not reached in
            // practice.
            try {
                query.append(URLEncoder.encode(key, "UTF-8"));
                query.append('=');
                query.append(URLEncoder.encode(value, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
            }
        }
        String result;
        if (base.isEmpty()) {
            result = query.toString();
        } else {
            result = base.contains("?") ? base + "&" + query.toString() : base + "?" + query.toString();
        }
        return result;
    }

    public void setListener(ResponseCallback callback) {
        listener = callback;
    }

    public abstract Map getParams();

    /**
     * Returns at once; the work runs on the executor and results arrive through the listener.
     */
    public void startRequest() {
        if (isRunning()) {
            return;
        }
        running = true;
        if (executor == null) {
            synchronized (HttpRequest.class) {
                if (executor == null) {
                    executor = Executors.newCachedThreadPool();
                }
            }
        }
        executor.execute(new RequestTask());
        if (NetConfig.debug) {
            Logger.log("startRequest...");
        }
    }

    public void incrementRetryCount() {
        retryCount++;
    }

    public boolean isRunning() {
        return running;
    }

    public int getRetryCount() {
        return retryCount;
    }

    private void markIdle() {
        running = false;
    }

    private class RequestTask implements Runnable {

        @Override
        public void run() {
            String baseUrl = getBaseUrl();
            if (TextUtils.isEmpty(baseUrl)) {
                markIdle();
                return;
            }
            Map params = null;
            try {
                // A getParams() that throws is treated like one that returned null.
                params = getParams();
            } catch (Throwable ignored) {
            }
            if (params == null && !allowsNullParams()) {
                markIdle();
                if (NetConfig.debug) {
                    Logger.log("GetterTask fail: map is null");
                }
                return;
            }
            // POST keeps the bare base URL; its parameters go into the body below.
            String urlStr = !isPost() ? buildUrl(params, baseUrl) : baseUrl;
            URL url = null;
            try {
                url = new URL(urlStr);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            if (url == null) {
                markIdle();
                if (NetConfig.debug) {
                    Logger.log("GetterTask fail: url is null");
                }
                return;
            }
            String result = "";
            int code = 0;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(25000);
                connection.setReadTimeout(15000);
                connection.setUseCaches(false);
                connection.setRequestMethod(isPost() ? "POST" : "GET");
                // Redirects are not followed, so a 3xx answer ends with an empty result like any
                // other non-200 code.
                connection.setInstanceFollowRedirects(false);

                String contentType;
                if (isPost()) {
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    contentType = "application/x-www-form-urlencoded;text/plain;application/json;charset=UTF-8";
                } else {
                    connection.setDoOutput(false);
                    contentType = "text/plain;application/json;charset=UTF-8";
                }
                connection.setRequestProperty("Content-type", contentType);
                connection.setRequestProperty("Accept", "*/*");
                if (!TextUtils.isEmpty(getUserAgent())) {
                    connection.setRequestProperty("User-Agent", getUserAgent());
                }
                if (isPost()) {
                    OutputStream outputStream = connection.getOutputStream();
                    // The empty base makes buildUrl return only the encoded query.
                    byte[] body = buildUrl(params, "").getBytes("UTF-8");
                    outputStream.write(body);
                    outputStream.close();
                }
                code = connection.getResponseCode();
                if (NetConfig.logRequests) {
                    Logger.log("GetterTask http url: " + url);
                    Logger.log("GetterTask http method: " + (isPost() ? "POST" : "GET"));
                    if (isPost()) {
                        Logger.log("GetterTask http body: " + buildUrl(params, ""));
                    }
                    Logger.log("GetterTask http code: " + code);
                }
                if (code == HttpURLConnection.HTTP_OK) {
                    InputStream is = connection.getInputStream();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int len;
                    while ((len = is.read(buffer)) != -1) {
                        baos.write(buffer, 0, len);
                    }
                    // Decoded with the platform default charset.
                    result = baos.toString();
                    is.close();
                    baos.close();
                }
            } catch (Exception e) {
                Logger.log("GetterTask exception: " + e);
                e.printStackTrace();
            } finally {
                try {
                    // If openConnection() threw, connection is still null, and the resulting
                    // exception is caught and printed here.
                    connection.disconnect();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            // Only a 200 response can produce a non-empty result.
            if (!TextUtils.isEmpty(result)) {
                if (listener != null) {
                    listener.onResponse(result, code);
                }
            } else {
                if (code == HttpURLConnection.HTTP_OK && acceptsEmptyBody()) {
                    if (listener != null) {
                        listener.onResponse(result, code);
                    }
                } else if (shouldRetry()) {
                    incrementRetryCount();
                    // Marked idle first because startRequest() would otherwise ignore the call.
                    // The new attempt is queued at once as a fresh task on the pool, with no
                    // delay.
                    markIdle();
                    startRequest();
                    return;
                }
            }
            markIdle();
        }
    }
}
