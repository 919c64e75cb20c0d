package com.my.target;

import android.support.annotation.Nullable;

import org.json.JSONObject;

/**
 * What a web banner shows: its HTML and the raw banner data the page reads.
 */
public class BannerContent {
    @Nullable
    private final JSONObject rawData;
    @Nullable
    private final String html;

    public BannerContent(@Nullable JSONObject rawData, @Nullable String html) {
        this.rawData = rawData;
        this.html = html;
    }

    @Nullable
    public JSONObject getRawData() {
        return rawData;
    }

    @Nullable
    public String getHtml() {
        return html;
    }
}
