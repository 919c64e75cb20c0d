/*
 * A process-wide singleton that keeps one prepared playable scene and one url per user id, and
 * reports each load's outcome as an event to that user id. The handler is passed to the
 * RecommendLoader built in init, and receives message 1 (loaded) or 2 (failed), each carrying a
 * RecommendInfo; these become a stored launcher plus url, or a failure event. Callers start a load
 * with showRecommend, poll isReady, then call closeRecommend to launch the scene, mark its url
 * shown and queue the next load. Until init runs, every loader-dependent call does nothing; stop
 * tears everything down once and drops the singleton.
 */
package com.beldedor.playablead.business.recommend;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.beldedor.playablead.business.AppContext;
import com.beldedor.playablead.business.ContentLoader;
import com.beldedor.playablead.business.EventManager;
import com.beldedor.playablead.business.recommend.models.RecommendInfo;
import com.beldedor.playablead.scene.launcher.PlayableLauncher;
import com.beldedor.playablead.scene.launcher.PlayableLauncherImpl;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class RecommendManager extends ContentLoader {

    /**
     * Object.toString gives the class name plus a hash code, which serves as this instance's
     * registration key with EventManager.
     */
    private String tag = toString();
    private RecommendHandler handler = new RecommendHandler(this);
    /**
     * Keyed by user id; a later load for the same id replaces both the launcher here and the url
     * in urls.
     */
    private HashMap<String,PlayableLauncher> scenes = new HashMap<>();
    private HashMap<String,String> urls = new HashMap<>();
    private RecommendLoader loader;
    private static RecommendManager instance;
    private boolean stopped;

    /**
     * Double-checked locking; because stop nulls instance, the next call after stop builds a fresh
     * manager.
     */
    public static RecommendManager getInstance(){
        if(instance == null){
            synchronized (RecommendManager.class){
                if(instance == null){
                    instance = new RecommendManager();
                }
            }
        }

        return instance;
    }

    private RecommendManager(){
        EventManager.getInstance().register(tag);
    }


    /**
     * Closes every stored launcher before emptying the map.
     */
    private void clearScenes(){
        for(String key:scenes.keySet()) {
            PlayableLauncher launcher = scenes.get(key);
            launcher.onClose();
        }
        scenes.clear();
    }

    /**
     * Static and holding the manager weakly, so queued messages do not keep a stopped manager
     * alive; messages arriving after the owner is gone are dropped.
     */
    private static final class RecommendHandler extends Handler{

        private WeakReference<RecommendManager> ownerRef;
        private RecommendHandler(RecommendManager owner){
            ownerRef = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            RecommendManager owner = ownerRef.get();

            if(owner != null){
                switch (msg.what){
                    // content loaded
                    case 1:
                        owner.addRecommend((RecommendInfo) msg.obj);
                        break;
                    // content failed to load
                    case 2:
                        RecommendInfo info = (RecommendInfo) msg.obj;
                        owner.notifyLoadFailed(info.userId,info.notifyResult);
                        break;
                }
            }
        }

        /**
         * Drops all pending messages before clearing the reference, so nothing reaches the manager
         * after stop.
         */
        public void release(){
            removeCallbacksAndMessages(null);

            if(ownerRef != null) {
                ownerRef.clear();
                ownerRef = null;
            }
        }

    }

    private void addRecommend(RecommendInfo info){
        PlayableLauncher launcher = new PlayableLauncherImpl();
        launcher.setModel(info.model);
        scenes.put(info.userId,launcher);
        urls.put(info.userId,info.url);
        // Loads requested with notifyResult false, such as the reload queued by closeRecommend,
        // store the scene silently.
        if(info.notifyResult){
            Bundle param = new Bundle();
            param.putString("eventAction","com.beldedor.playablead.loaded");
            EventManager.getInstance().sendEvent(AppContext.getContext(),info.userId,param);
        }
    }

    private void notifyLoadFailed(String userId,boolean notify){
        if(notify){
            PlayableLauncher old = scenes.get(userId);
            // A failure is reported only if no playable scene is already held, e.g. a failed
            // reload after an earlier success sends no event.
            if(old == null || !old.isPlayable()){
                Bundle param = new Bundle();
                param.putString("eventAction","com.beldedor.playablead.loadFailed");
                EventManager.getInstance().sendEvent(AppContext.getContext(),userId,param);
            }
        }
    }

    @Override
    public boolean isReady(String userId) {
        PlayableLauncher launcher = scenes.get(userId);
        return launcher != null && launcher.isPlayable();
    }

    /**
     * Depends only on the loader's validity; the user id is not consulted.
     */
    @Override
    public boolean isAvailable(String userId) {
        return loader != null && loader.isValid();
    }

    @Override
    public void closeRecommend(String userId,int depth){
        if(isReady(userId)){
            if(loader != null){
                loader.markShown(urls.get(userId));

                PlayableLauncher launcher = scenes.get(userId);
                // Removed before startActivity so isReady turns false and the url entry is the
                // only trace left until the next load replaces it.
                scenes.remove(userId);
                launcher.startActivity();
                launcher.onClose();
                // Immediately requests a replacement scene for the same user and depth, without a
                // loaded event.
                showRecommend(userId,depth,false);
            }
        }
    }

    @Override
    public void showRecommend(String userId,int depth,boolean notifyResult){
        if(loader != null){
            loader.load(userId,depth,notifyResult);
        }
    }

    @Override
    public void onEvent(String action, String msg) {

    }

    @Override
    public Map<String, Object> getInfo(String userId) {
        return null;
    }

    /**
     * The stopped flag makes repeated calls no-ops.
     */
    @Override
    public void stop() {
        if(!stopped){
            stopped = true;
            EventManager.getInstance().unregister(tag);

            if(loader != null){
                loader.stop();
                loader = null;
            }

            if(handler != null){
                handler.release();
                handler = null;
            }

            clearScenes();

            instance = null;
        }
    }

    /**
     * Only the first call builds a loader; later messenger values are ignored.
     */
    public void init(String messenger) {
        if(loader == null){
            loader = new RecommendLoader(messenger,handler);
        }
    }


}
