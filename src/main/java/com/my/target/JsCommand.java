package com.my.target;

import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A command to the banner page, sent as {"type":"pause"} and the like.
 */
public class JsCommand {
    @NonNull
    private final String type;

    public JsCommand(@NonNull String type) {
        this.type = type;
    }

    @NonNull
    JSONObject toJson() throws JSONException {
        return new JSONObject().put("type", type);
    }
}
