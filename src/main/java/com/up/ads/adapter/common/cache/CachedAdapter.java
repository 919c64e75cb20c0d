package com.up.ads.adapter.common.cache;

/**
 * An adapter that keeps a loaded ad for reuse: LoadManager marks it used when it hands it out and
 * reports how long it was cached.
 */
public interface CachedAdapter {
    void markUsed();

    long getCacheTime();
}
