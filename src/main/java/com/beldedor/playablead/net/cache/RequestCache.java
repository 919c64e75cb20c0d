/*
 * Prefetches URLs in the background and keeps at most one pending CacheRequest per URL in a
 * concurrent map; onResponse does not store the response body. Each CacheRequest acts as its own
 * callback. It starts only when an app context exists and the network is available; otherwise it
 * subscribes to NetworkMonitor and starts once connectivity returns. The entry and its network
 * listener are removed when the request succeeds or retries run out, after which prefetch can
 * fetch that URL again.
 */
package com.beldedor.playablead.net.cache;

import android.text.TextUtils;

import com.beldedor.playablead.business.AppContext;
import com.beldedor.playablead.net.RequestBase;
import com.beldedor.playablead.net.RequestCallback;
import com.beldedor.playablead.net.connectivity.NetworkListener;
import com.beldedor.playablead.net.connectivity.NetworkMonitor;
import com.up.channel.Util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestCache {

    private static RequestCache instance;

    /**
     * A key being present means a fetch for that URL is waiting or running, so prefetch skips it;
     * request callbacks remove keys from the AsyncTask worker thread.
     */
    private Map<String, RequestCallback> requests;

    private RequestCache() {
        requests = new ConcurrentHashMap();
    }

    public static RequestCache getInstance() {
        if (instance == null) {
            synchronized (RequestCache.class) {
                if (instance == null) {
                    instance = new RequestCache();
                }
            }
        }
        return instance;
    }

    /**
     * Null or empty URLs are ignored.
     */
    public void prefetch(String url) {
        if (!TextUtils.isEmpty(url) && !requests.containsKey(url)) {
            createRequest(url);
        }
    }

    private void createRequest(String url) {
        CacheRequest request = new CacheRequest(url);
        requests.put(url, request);
        request.startRequest();
    }


    class CacheRequest extends RequestBase implements NetworkListener, RequestCallback {

        private String url;

        private boolean listening;

        CacheRequest(String url) {
            this.url = url;
            setListener(this);
        }

        @Override
        public boolean shouldRetry() {
            // Allows a retry while the count is 0 to 4 and the network is up, so a URL gets at
            // most six attempts: the first plus five retries.
            return getRetryCount() < 5 && AppContext.getContext() != null &&
                    Util.isNetworkAvailable(AppContext.getContext());
        }

        @Override
        public boolean allowsNullParams() {
            return true;
        }

        @Override
        public String getUrl() {
            return url;
        }

        @Override
        public Map getParams() {
            return null;
        }

        @Override
        public boolean followsRedirects() {
            return true;
        }

        @Override
        public String getUserAgent() {
            return null;
        }

        /**
         * RequestBase also restarts retries and redirects through this override, so those wait for
         * the network too; listening stops a second registration.
         */
        @Override
        public void startRequest() {
            if (AppContext.getContext() != null  && Util.isNetworkAvailable(AppContext.getContext())) {
                super.startRequest();
            } else if (!listening){
                registerNetworkListener();
            }
        }

        private void registerNetworkListener() {
            if (!listening) {
                listening = true;
                // The shared receiver is registered lazily, using the app context, the first time
                // a request has to wait.
                if (!NetworkMonitor.getInstance().isRegistered()) {
                    NetworkMonitor.getInstance().register(AppContext.getContext());
                }
                NetworkMonitor.getInstance().addListener(this);
            }
        }

        @Override
        public void onNetworkChanged(boolean networkAvailable, boolean networkWifi) {
            // Any broadcast that reports the network as available calls startRequest; while a task
            // is already in flight, RequestBase's running guard ignores the call.
            if (networkAvailable) {
                startRequest();
            }
        }

        @Override
        public void onResponse(String response, int responseCode) {
            // A non-200 code still counts as success when the body is a JSON object whose "code"
            // field is 200; a body that isn't JSON leaves it a failure.
            boolean success = responseCode == 200;
            if (!success && response != null) {
                try {
                    final JSONObject rootObject = new JSONObject(response);
                    if (rootObject.has("code")) {
                        success = rootObject.getInt("code") == 200;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // On failure while retries remain, the entry stays in the map and this method starts
            // nothing.
            if (success || !shouldRetry()) {
                requests.remove(url);
                if (listening) {
                    listening = false;
                    NetworkMonitor.getInstance().removeListener(this);
                }
            }
        }

        /**
         * A failure with no retry left drops the entry and the network listener, so prefetch()
         * can start the URL again.
         */
        @Override
        public void onError(Exception error) {
            requests.remove(url);
            if (listening) {
                listening = false;
                NetworkMonitor.getInstance().removeListener(this);
            }
        }
    }
}
