package com.up.ads.abtest.callback;

/**
 * Answer of an asynchronous request: one call of onSuccess with the result, or onFailed.
 */
public interface Callback<T> {
    void onSuccess(T result);

    void onFailed(Exception e);
}
