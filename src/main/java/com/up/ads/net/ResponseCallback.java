/*
 * Receives a network reply as its result text and a code.
 */
package com.up.ads.net;

public interface ResponseCallback {
    void onResponse(String result, int code);
}
