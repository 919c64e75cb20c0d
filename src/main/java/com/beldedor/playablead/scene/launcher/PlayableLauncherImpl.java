/*
 * Builds an intent that carries the stored playable ad model and starts the playable activity from
 * the application-wide context, and reports whether that model can be played from local files.
 * setModel must be called before startActivity or isPlayable, since both read the stored model.
 */
package com.beldedor.playablead.scene.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.beldedor.playablead.business.AppContext;
import com.beldedor.playablead.scene.models.PlayableAdModel;
import com.beldedor.playablead.scene.view.BeldedorPlayableActivity;

import java.io.File;

public class PlayableLauncherImpl implements PlayableLauncher {

    private PlayableAdModel model;

    @Override
    public void setModel(PlayableAdModel model) {
        this.model = model;
    }

    @Override
    public void startActivity() {
        // When no application context is available nothing is launched and no error is raised.
        Context context = AppContext.getContext();
        if (context != null) {
            Bundle bundle = new Bundle();
            // The model is nested twice, under "playableModel" inside a bundle stored as
            // "playableModelBundle", so the receiving activity has to unwrap both keys.
            bundle.putParcelable("playableModel", model);
            Intent intent = new Intent(context, BeldedorPlayableActivity.class);
            intent.putExtra("playableModelBundle", bundle);
            // Starting an activity from a context that may not be an Activity requires
            // FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

            // Passing 0 for both animations suppresses the launch transition, which is only
            // possible when the context is an Activity.
            if (context instanceof Activity) {
                ((Activity) context).overridePendingTransition(0, 0);
            }
        }
    }

    /**
     * Nothing is done on close.
     */
    @Override
    public void onClose() {

    }

    @Override
    public boolean isPlayable() {
        // Playable only with a name, an existing local file and a non-empty resource list
        if (!TextUtils.isEmpty(getName())) {
            File playableHtml = new File(model.htmlPath);
            File playableCss = new File(model.cssPath);
            if (playableHtml.exists() && playableCss.exists() && model != null && model.resourceList != null && model.resourceList.size() > 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * An empty name for a missing model makes isPlayable's first check fail.
     */
    public String getName() {
        return model == null ? "" : model.name;
    }
}
