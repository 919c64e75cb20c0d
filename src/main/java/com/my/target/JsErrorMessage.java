/*
 * A page error message; error is null when the JSON's "error" was missing or null, otherwise it
 * holds that text.
 */
package com.my.target;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class JsErrorMessage extends JsMessage {
    @Nullable
    private final String error;

    public JsErrorMessage(@NonNull String type, @Nullable String error) {
        super(type);
        this.error = error;
    }

    @Nullable
    public String getError() {
        return error;
    }
}
