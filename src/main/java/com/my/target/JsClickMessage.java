/*
 * A page click message carrying the URL to open; the URL is empty when the JSON had none.
 */
package com.my.target;

import android.support.annotation.NonNull;

public class JsClickMessage extends JsMessage {
    @NonNull
    private final String url;

    public JsClickMessage(@NonNull String type, @NonNull String url) {
        super(type);
        this.url = url;
    }

    @NonNull
    public String getUrl() {
        return url;
    }
}
