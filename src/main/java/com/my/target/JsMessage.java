package com.my.target;

import android.support.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A message from the banner page, e.g. {"type":"onAdClick","url":"https://..."}.
 */
public class JsMessage {
    @NonNull
    private final String type;

    public JsMessage(@NonNull String type) {
        this.type = type;
    }

    @NonNull
    public String getType() {
        return type;
    }

    /**
     * Builds the message of the page's JSON: errors carry "error", clicks "url", stats the pixel
     * URLs in "stats"; any other type is a plain message.
     */
    @NonNull
    static JsMessage create(@NonNull JSONObject json) {
        final String type = json.optString("type");
        switch (type) {
            case "onError":
            case "onAdError":
                return new JsErrorMessage(type, json.isNull("error") ? null : json.optString("error"));
            case "onAdClick":
                return new JsClickMessage(type, json.optString("url"));
            case "onStat":
                final List<String> stats = new ArrayList<>();
                final JSONArray array = json.optJSONArray("stats");
                for (int i = 0; array != null && i < array.length(); i++) {
                    stats.add(array.optString(i));
                }
                return new JsStatMessage(type, stats);
            default:
                return new JsMessage(type);
        }
    }
}
