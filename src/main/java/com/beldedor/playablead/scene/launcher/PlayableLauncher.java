/*
 * Contract for something that takes a PlayableAdModel, can start an activity, reacts to closing
 * and tells whether it is playable.
 */
package com.beldedor.playablead.scene.launcher;

import com.beldedor.playablead.scene.models.PlayableAdModel;

public interface PlayableLauncher {

    void setModel(PlayableAdModel model);

    void startActivity();

    void onClose();

    boolean isPlayable();
}
