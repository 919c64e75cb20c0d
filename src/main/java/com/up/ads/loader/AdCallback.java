package com.up.ads.loader;

/**
 * Load result of an adapter: T is the ad key when an adapter reports, or the unit config when
 * LoadManager passes the result on.
 */
public interface AdCallback<T> {
    void onLoaded(T t);

    void onProgress(T t, double progress);

    void onError(T t, String message);
}
