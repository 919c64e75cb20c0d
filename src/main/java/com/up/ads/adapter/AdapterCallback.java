package com.up.ads.adapter;

/**
 * Result of a server-side ("spider") ad request, by request id.
 */
public interface AdapterCallback {
    void onLoaded(String requestId, BaseAdAdapter adapter);

    void onFailed(String requestId, BaseAdAdapter adapter);
}
