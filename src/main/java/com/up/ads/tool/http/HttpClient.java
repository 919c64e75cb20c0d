/*
 * Makes HTTP requests over HttpURLConnection, and every path ends in request(). request() opens
 * the connection, applies the method, timeouts, headers and an optional UTF-8 body, then reads the
 * whole 2xx reply as UTF-8 text or throws IOException. The builder keeps url and two timeouts in
 * instance fields that execute() passes on, so url(...) must be set before execute(). The static
 * helpers use the fixed timeout instead. get, postWithType and the three-argument post turn any
 * IOException into "", so their callers cannot tell an empty 2xx body from a failure.
 */
package com.up.ads.tool.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * A GET built step by step: create().url(u).connectTimeout(ms).readTimeout(ms).execute().body().
 * One-call HTTP helpers too: the three-argument post, postWithType and get give the reply body
 * of a 2xx answer and "" for any other answer or failure; the four-argument post throws instead.
 */
public class HttpClient {
    /**
     * Milliseconds, so 15 seconds for both connect and read in the static helpers, and the
     * starting value of both builder timeouts.
     */
    static final int TIMEOUT = 15000;

    private String url;
    private int connectTimeout = TIMEOUT;
    private int readTimeout = TIMEOUT;

    public static class Response {
        private final String body;

        Response(String body) {
            this.body = body;
        }

        public String body() {
            return body;
        }
    }

    public static HttpClient create() {
        return new HttpClient();
    }

    public HttpClient url(String url) {
        this.url = url;
        return this;
    }

    public HttpClient connectTimeout(int millis) {
        connectTimeout = millis;
        return this;
    }

    public HttpClient readTimeout(int millis) {
        readTimeout = millis;
        return this;
    }

    /**
     * Throws IOException when the exchange fails or the answer is not 2xx.
     */
    public Response execute() throws IOException {
        // No headers and no body are sent; a url that new URL cannot parse fails with
        // MalformedURLException, which is an IOException.
        return new Response(request("GET", url, null, null, null, connectTimeout, readTimeout));
    }

    public static String post(String url, String body, Map<String, String> headers) {
        // A null content type makes request() fall back to text/plain;charset=UTF-8 when a body is
        // sent.
        return postWithType(url, body, headers, null);
    }

    public static String postWithType(String url, String body, Map<String, String> headers, String contentType) {
        try {
            return post(url, body, headers, contentType);
        } catch (IOException e) {
            return "";
        }
    }

    public static String post(String url, String body, Map<String, String> headers, String contentType) throws IOException {
        return request("POST", url, body, headers, contentType, TIMEOUT, TIMEOUT);
    }

    public static String get(String url, Map<String, String> headers) {
        try {
            return request("GET", url, null, headers, null, TIMEOUT, TIMEOUT);
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Throws IOException for a failed exchange or an answer outside 2xx.
     */
    static String request(String method, String url, String body, Map<String, String> headers, String contentType,
                          int connectTimeout, int readTimeout) throws IOException {
        // openConnection does not connect yet; the settings below only take effect because they
        // run before getOutputStream or getResponseCode starts the exchange.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            connection.setUseCaches(false);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (body != null) {
                connection.setDoOutput(true);
                // Set after the header loop, so when there is a body this Content-Type replaces
                // any Content-Type given in headers.
                connection.setRequestProperty("Content-Type", contentType != null ? contentType : "text/plain;charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes("UTF-8"));
                }
            }
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 becomes an IOException without reading the error body,
            // e.g. 404 gives "HTTP 404 from " followed by the url.
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Reads 4 KB at a time until read returns -1, then decodes all bytes as UTF-8
                // whatever charset the server names.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                return bytes.toString("UTF-8");
            }
        } finally {
            // Runs on every path, the thrown status error included, so the connection is released.
            connection.disconnect();
        }
    }
}
