/*
 * A page stat message holding its stat URLs in the page's order; the list is empty when "stats"
 * was missing.
 */
package com.my.target;

import android.support.annotation.NonNull;

import java.util.List;

public class JsStatMessage extends JsMessage {
    @NonNull
    private final List<String> stats;

    public JsStatMessage(@NonNull String type, @NonNull List<String> stats) {
        super(type);
        this.stats = stats;
    }

    /** The stat pixel URLs to request. */
    @NonNull
    public List<String> getStats() {
        return stats;
    }
}
