/*
 * Runs one HTTP request on a background AsyncTask and reports the outcome to a RequestCallback.
 * Subclasses supply the URL, parameters and user agent, and they choose whether to retry, accept
 * null parameters, follow redirects, use POST and accept an empty body. A running flag lets
 * startRequest launch only one task at a time, and the task clears that flag before each of its
 * returns. For GET the parameters are form-encoded onto the URL by appendQuery; for POST getBody
 * puts the same encoding into the body. Redirects and retries go back through startRequest, which
 * a subclass may override, so the retry count and the redirect target carry over between attempts
 * on the same instance.
 */
package com.beldedor.playablead.net;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.beldedor.playablead.business.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

public abstract class RequestBase {

    /**
     * Only incrementRetryCount raises this and nothing here resets it, so a subclass can cap
     * attempts by comparing getRetryCount() in shouldRetry.
     */
    private int retryCount;
    /**
     * The caller's thread sets this and the AsyncTask worker clears it, hence volatile; it is true
     * from startRequest until the task finishes or hands off to a new attempt.
     */
    private volatile boolean running;

    private RequestCallback listener;

    /**
     * Once set, every later attempt, retries included, targets redirectUrl instead of getUrl(); no
     * code here clears it.
     */
    private boolean redirected;
    private String redirectUrl;

    private void resetRunning() {
        running = false;
    }

    public abstract boolean shouldRetry();
    public abstract boolean allowsNullParams();
    public abstract boolean followsRedirects();

    public void incrementRetryCount() {
        retryCount++;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public abstract String getUserAgent();
    /**
     * Returning true lets a 200 with an empty body reach onResponse instead of falling through to
     * retry or onError.
     */
    public boolean acceptsEmptyBody() {
        return false;
    }

    /**
     * Being synchronized, together with the isRunning check, means two callers can't both launch a
     * task; a call made while a request is running is dropped without notice.
     */
    public synchronized void startRequest() {
        if (!isRunning()) {
            running = true;
            new RequestTask().execute();
            Logger.print("Playable call startRequest()...");
        }
    }

    public abstract String getUrl();
    public abstract Map getParams();
    public boolean usesPost() {
        return false;
    }

    /**
     * Returns "" when getParams() is null or empty, otherwise the encoded pairs with no leading
     * '?', e.g. {a=1, b=x y} gives "a=1&b=x+y" in map iteration order.
     */
    public String getBody() {
        Map map = getParams();
        String body = "";
        if (map != null && map.size() > 0) {
            body = appendQuery(map, "");
        }
        return body;
    }

    public boolean isRunning() {
        return running;
    }

    public void setListener(RequestCallback listener) {
        this.listener = listener;
    }

    private String appendQuery(Map<String, String> map, String base) {
        StringBuilder builder;
        if (map != null) {
            builder = new StringBuilder();
            Iterator iterator = map.keySet().iterator();

            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                String value = map.get(key);
                if (builder.length() > 0) {
                    builder.append('&');
                }
                if (value == null) {
                    value = "";
                }
                try {
                    builder.append(URLEncoder.encode(key, "UTF-8"));
                    builder.append('=');
                    builder.append(URLEncoder.encode(value, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                }
            }
            // An empty base returns the bare encoded pairs, which is what getBody relies on.
            if (base.isEmpty()) {
                base = builder.toString();
            } else {
                if (base.contains("?")) {
                    StringBuilder joined = new StringBuilder();
                    joined.append(base);
                    joined.append("&");
                    base = joined.append(builder.toString()).toString();
                } else {
                    StringBuilder joined = new StringBuilder();
                    joined.append(base);
                    joined.append("?");
                    base = joined.append(builder.toString()).toString();
                }
            }
        }
        return base;
    }

    /**
     * Every callback, including the listener's onResponse and onError, runs on this task's
     * background thread, not the main thread.
     */
    private class RequestTask extends AsyncTask<String, Void, String> {

        protected String fetchResponse(String... params) {
            String response = null;
            // After a redirect the stored Location target replaces getUrl(), and for GET the
            // parameters are appended to it again.
            String url = redirected ? redirectUrl : getUrl();

            if (!TextUtils.isEmpty(url)) {
                int responseCode = 0;
                Exception error = null;
                HttpURLConnection connection = null;

                Map param = getParams();
                // A null map aborts the attempt before any connection is made, and the listener is
                // not called, unless the subclass allows null parameters.
                if (param == null && !allowsNullParams()) {
                    resetRunning();
                    Logger.print("Playable RequestTask fail: map is null");
                    return response;
                }

                if (!usesPost()) {
                    url = appendQuery(param, url);
                }

                URL urlAPI = null;
                try {
                    urlAPI = new URL(url);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }

                // Starting from "" means any failure below leaves the response empty, which sends
                // it to the retry or error branch; a malformed URL skips all of that and calls no
                // listener.
                if (urlAPI != null) {
                    response = "";

                    try {
                        connection = (HttpURLConnection) urlAPI.openConnection();

                        // Connect timeout is 25 s and read timeout is 15 s.
                        connection.setConnectTimeout(25000);
                        connection.setReadTimeout(15000);
                        connection.setUseCaches(false);
                        connection.setRequestMethod(usesPost() ? "POST" : "GET");
                        // With automatic redirects off, 3xx codes reach the branch below, which
                        // restarts through startRequest using the Location target.
                        connection.setInstanceFollowRedirects(false);
                        String contentType;
                        if (usesPost()) {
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

                        // The body has to be written before getResponseCode(), which is the call
                        // that sends the request and waits for the status.
                        if (usesPost()) {
                            OutputStream os = connection.getOutputStream();
                            os.write(getBody().getBytes("UTF-8"));
                            os.close();
                        }

                        responseCode = connection.getResponseCode();
                        Logger.print("Playable RequestTask http code: " + responseCode);
                        // Only status 200 reads a body, which is decoded with the platform default
                        // charset; any other code leaves the response empty.
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            InputStream is = connection.getInputStream();
                            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                            byte[] data = new byte[4096];
                            int count;
                            while ((count = is.read(data)) != -1) {
                                buffer.write(data, 0, count);
                            }

                            response = buffer.toString();
                            is.close();
                            buffer.close();
                        } else if (responseCode >= 300 && responseCode < 400 && followsRedirects()) {
                            String redirectUrl = connection.getHeaderField("Location");
                            if (TextUtils.isEmpty(redirectUrl)) {
                                redirectUrl = connection.getHeaderField("location");
                            }

                            if (!TextUtils.isEmpty(redirectUrl)) {
                                redirected = true;
                                RequestBase.this.redirectUrl = redirectUrl;
                                // The running flag is cleared first so that the isRunning guard
                                // lets the new task start; this task then returns without calling
                                // the listener.
                                resetRunning();
                                startRequest();
                                // the request to the redirect target reports the result
                                return response;
                            }
                        }
                    } catch (Exception e) {
                        // The exception is kept for onError; error stays null when the attempt
                        // failed only by status code.
                        error = e;
                        Logger.error("GetterTask exception: " + error, true);
                        e.printStackTrace();
                    } finally {
                        try {
                            // If openConnection never ran, connection is still null here, and the
                            // resulting exception is caught and printed like any other.
                            connection.disconnect();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }

                    }

                    // Dispatch order: a non-empty body goes to onResponse, an empty 200 goes there
                    // only if acceptsEmptyBody, otherwise a retry is attempted if allowed, and
                    // onError comes last.
                    if (!TextUtils.isEmpty(response)) {
                        if (listener != null) {
                            listener.onResponse(response, responseCode);
                        }

                    } else if (responseCode == HttpURLConnection.HTTP_OK && acceptsEmptyBody()) {
                        // Empty body OK
                        if (listener != null) {
                            listener.onResponse(response, responseCode);
                        }
                    } else if (shouldRetry()) {
                        // The count rises before the restart so that the next shouldRetry sees it.
                        // The early return skips the resetRunning below, which would otherwise
                        // clear the flag the new task has just set.
                        incrementRetryCount();
                        resetRunning();
                        startRequest();
                        return response;
                    } else if (listener != null) {
                        // error can be null here, for instance after a non-200 status that threw
                        // nothing.
                        listener.onError(error);
                    }
                    resetRunning();

                } else {
                    resetRunning();
                    Logger.print("Playable RequestTask fail: url is null, " + url);
                }
            } else {
                resetRunning();
            }
            return response;
        }

        @Override
        protected String doInBackground(String... params) {
            return fetchResponse(params);
        }
    }
}
