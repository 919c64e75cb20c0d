package com.my.target;

import android.content.res.Configuration;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts the banner full screen in the device's orientation, with extra data for the page when
 * given.
 */
public class FullscreenCommand extends JsCommand {
    @Nullable
    private final JSONObject data;
    private final int orientation;

    public FullscreenCommand(@NonNull String type, @Nullable JSONObject data, int orientation) {
        super(type);
        this.data = data;
        this.orientation = orientation;
    }

    @NonNull
    @Override
    JSONObject toJson() throws JSONException {
        return super.toJson().putOpt("data", data)
                .put("orientation", orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait");
    }
}
