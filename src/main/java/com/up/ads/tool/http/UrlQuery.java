/*
 * Collects query parameters in insertion order, renders them URL-encoded, and joins them onto a
 * base URL with ? or & as needed.
 */
package com.up.ads.tool.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A URL query built from maps: toString gives "k=v&..." with keys and values URL-encoded as
 * UTF-8; null values are left out.
 */
public class UrlQuery {
    /**
     * LinkedHashMap keeps first-insertion order; a later addParams with the same key replaces the
     * value but keeps its place.
     */
    private final Map<String, String> params = new LinkedHashMap<String, String>();

    public UrlQuery addParams(Map<String, String> map) {
        if (map != null) {
            params.putAll(map);
        }
        return this;
    }

    public String appendToUrl(String base) {
        String query = toString();
        // With no usable params (none added, or all with a null key or value) the base URL comes
        // back untouched.
        if (query.isEmpty()) {
            return base;
        }
        return base + (base.contains("?") ? "&" : "?") + query;
    }

    @Override
    public String toString() {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            // E.g. {a="1", b=null, c="x y"} renders as "a=1&c=x+y": b is dropped and URLEncoder
            // turns the space into +.
            if (param.getKey() == null || param.getValue() == null) {
                continue;
            }
            if (query.length() > 0) {
                query.append('&');
            }
            try {
                query.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException ignored) {
            }
        }
        return query.toString();
    }
}
