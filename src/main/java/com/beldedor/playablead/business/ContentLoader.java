package com.beldedor.playablead.business;

import java.util.Map;

/**
 * Base of the SDK's content loaders: loading, readiness and showing per user id.
 */
public abstract class ContentLoader {

    public abstract boolean isReady(String userId);

    public abstract boolean isAvailable(String userId);

    public abstract void closeRecommend(String userId, int depth);

    public abstract void showRecommend(String userId, int depth, boolean notifyResult);

    public abstract void onEvent(String action, String msg);

    public abstract Map<String, Object> getInfo(String userId);

    public abstract void stop();
}
