package com.up.ads.listener;

/**
 * Answer of a server-side ad request; both carry the request key "userId_requestId_productId".
 */
public interface SpiderListener {
    void onSuccess(String value);

    void onFailed(String msg);
}
