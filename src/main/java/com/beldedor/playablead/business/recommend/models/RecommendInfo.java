package com.beldedor.playablead.business.recommend.models;

import com.beldedor.playablead.scene.models.PlayableAdModel;

/**
 * Result of one recommendation load for a user: the playable and its url on success, only the
 * user id and notify flag on failure.
 */
public class RecommendInfo {

    public String userId;
    public boolean notifyResult;
    public PlayableAdModel model;
    public String url;
}
