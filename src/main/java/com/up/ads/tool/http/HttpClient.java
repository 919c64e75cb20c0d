package com.up.ads.tool.http;

import java.io.IOException;

/**
 * A GET built step by step: create().url(u).connectTimeout(ms).readTimeout(ms).execute().body().
 */
public class HttpClient {
    private String url;
    private int connectTimeout = HttpClient2.TIMEOUT;
    private int readTimeout = HttpClient2.TIMEOUT;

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
        return new Response(HttpClient2.request("GET", url, null, null, null, connectTimeout, readTimeout));
    }
}
