/*
 * Runs one background request per load and, in its callback, walks the returned "playables" array
 * in order, resolving each entry's url against the server address and skipping urls already passed
 * to markShown. The first new entry has its html, css and resource files fetched one after another
 * on that same callback thread, and the filled RecommendInfo goes to the handler's thread. stop
 * sets a volatile flag that blocks new loads and suppresses later posts, so a request already in
 * flight still runs its downloads but delivers nothing once it sees the flag.
 */
package com.beldedor.playablead.business.recommend;

import android.os.Handler;
import android.text.TextUtils;

import com.beldedor.playablead.business.AppContext;
import com.beldedor.playablead.business.log.Logger;
import com.beldedor.playablead.business.recommend.models.RecommendInfo;
import com.beldedor.playablead.net.RequestBase;
import com.beldedor.playablead.net.RequestCallback;
import com.beldedor.playablead.scene.models.PlayableAdModel;
import com.beldedor.playablead.util.FileUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Asks the recommendation server for a user's playables, takes the first one not shown yet,
 * downloads its files under files/beldedor/&lt;name&gt;/ and posts the result to the handler:
 * what 1 with the model and url, what 2 on any failure. The server's address comes from the system
 * property "beldedor.recommend.url"; file urls in its answer are relative to it.
 */
public class RecommendLoader {

    public static final String URL_PROPERTY = "beldedor.recommend.url";

    /**
     * Sent as the "messenger" parameter of every request; null or empty makes isValid false.
     */
    private final String messenger;
    private final Handler handler;
    /**
     * Holds resolved urls from markShown; synchronized because the response callback reads it on
     * the request thread while markShown may be called from another thread.
     */
    private final Set<String> shown = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Volatile so a stop from one thread is seen by request callbacks on another.
     */
    private volatile boolean stopped;

    public RecommendLoader(String messenger, Handler handler) {
        this.messenger = messenger;
        this.handler = handler;
    }

    public boolean isValid() {
        return !stopped && !TextUtils.isEmpty(messenger);
    }

    /**
     * The url must be in the same absolute, resolved form that onResponse builds, or it will never
     * match.
     */
    public void markShown(String url) {
        if (url != null) {
            shown.add(url);
        }
    }

    /**
     * Each call builds a new request with its own RecommendInfo, so overlapping loads never share
     * a result object.
     */
    public void load(String userId, int depth, boolean notifyResult) {
        if (!stopped) {
            new RecommendRequest(userId, depth, notifyResult).startRequest();
        }
    }

    public void stop() {
        stopped = true;
    }

    /**
     * The message's obj is the RecommendInfo; what 1 is success, 2 failure.
     */
    private void post(int what, RecommendInfo info) {
        if (!stopped) {
            handler.obtainMessage(what, info).sendToTarget();
        }
    }

    private class RecommendRequest extends RequestBase implements RequestCallback {

        private final RecommendInfo info = new RecommendInfo();
        private final int depth;

        RecommendRequest(String userId, int depth, boolean notifyResult) {
            info.userId = userId;
            info.notifyResult = notifyResult;
            this.depth = depth;
            setListener(this);
        }

        /**
         * No retry, no null parameters and redirects followed.
         */
        @Override
        public boolean shouldRetry() {
            return false;
        }

        @Override
        public boolean allowsNullParams() {
            return false;
        }

        @Override
        public boolean followsRedirects() {
            return true;
        }

        @Override
        public String getUserAgent() {
            return null;
        }

        @Override
        public String getUrl() {
            // Read on every call, so setting the property before a load changes the target;
            // onResponse also uses this value as the base for resolving file urls.
            return System.getProperty(URL_PROPERTY, "https://recommend.playable.example/v1/recommend");
        }

        @Override
        public Map getParams() {
            Map<String, String> params = new HashMap<>();
            params.put("messenger", messenger);
            params.put("userId", info.userId);
            params.put("depth", String.valueOf(depth));
            return params;
        }

        @Override
        public void onResponse(String response, int responseCode) {
            try {
                // A missing "playables" key or malformed JSON throws and ends in the failure post
                // below.
                JSONArray playables = new JSONObject(response).getJSONArray("playables");
                for (int i = 0; i < playables.length(); i++) {
                    JSONObject playable = playables.getJSONObject(i);
                    String url = new URL(new URL(getUrl()), playable.getString("url")).toString();
                    // Only the first unseen entry is used; the return after posting leaves later
                    // entries for a later load.
                    if (!shown.contains(url)) {
                        // Blocks this callback thread for every file; any failure throws to the
                        // catch and the whole result becomes a failure, even if some files were
                        // already written.
                        info.model = download(playable, url);
                        info.url = url;
                        post(1, info);
                        return;
                    }
                }
                Logger.print("Playable no new recommendation for " + info.userId);
            } catch (Exception e) {
                Logger.error("Playable recommend failed: " + e, true);
            }
            // Reached when the array is empty, every entry was already shown, or something threw.
            post(2, info);
        }

        @Override
        public void onError(Exception error) {
            Logger.error("Playable recommend request failed: " + error, true);
            post(2, info);
        }
    }

    /**
     * "name", "html" and "css" are required keys and "resources" is optional; a name seen again
     * writes into the same directory and overwrites files of the same name.
     */
    private static PlayableAdModel download(JSONObject playable, String url) throws Exception {
        PlayableAdModel model = new PlayableAdModel();
        model.name = playable.getString("name");
        String filesDir = FileUtils.getFilesDirPath(AppContext.getContext());
        if (filesDir == null) {
            throw new IllegalStateException("no context");
        }
        File dir = new File(filesDir, "beldedor/" + model.name);
        dir.mkdirs();
        model.htmlPath = fetch(url, playable.getString("html"), dir);
        model.cssPath = fetch(url, playable.getString("css"), dir);
        JSONArray resources = playable.optJSONArray("resources");
        for (int i = 0; resources != null && i < resources.length(); i++) {
            model.resourceList.add(fetch(url, resources.getString(i), dir));
        }
        return model;
    }

    /**
     * Returns the absolute path of the written file. Any status other than 200 throws before the
     * file is opened, and a name containing subdirectories needs them to exist already, or opening
     * the output throws.
     */
    private static String fetch(String base, String name, File dir) throws Exception {
        File file = new File(dir, name);
        HttpURLConnection connection = (HttpURLConnection) new URL(new URL(base), name).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("HTTP " + connection.getResponseCode() + " for " + name);
            }
            InputStream is = connection.getInputStream();
            OutputStream os = new FileOutputStream(file);
            try {
                byte[] data = new byte[4096];
                for (int count; (count = is.read(data)) != -1; ) {
                    os.write(data, 0, count);
                }
            } finally {
                FileUtils.closeQuietly(is);
                FileUtils.closeQuietly(os);
            }
        } finally {
            // Runs whether the copy succeeded or threw.
            connection.disconnect();
        }
        return file.getAbsolutePath();
    }
}
