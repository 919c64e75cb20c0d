package com.beldedor.playablead.net;

/**
 * Result of one RequestBase call, delivered on the request's background thread.
 */
public interface RequestCallback {

    void onResponse(String response, int responseCode);

    void onError(Exception error);
}
