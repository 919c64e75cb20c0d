/*
 * A WebView that loads banner HTML and talks to the page in both directions. setData stores the
 * raw JSON before loading the page, so the page's getData call can return it. Messages the page
 * posts are parsed into JsMessage subtypes and handed to the listener on the UI thread. Commands
 * go out as a call to window.onBannerCommand. The view never follows a link itself; each URL the
 * page tries to load is reported as a click.
 */
package com.my.target;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the banner HTML. The page posts its messages as JSON through the "bannerBridge" interface
 * (postMessage), reads its banner data with getData(), and receives commands through its
 * window.onBannerCommand function.
 */
public class BannerWebView extends WebView {
    @Nullable
    private BannerWebViewListener listener;
    @Nullable
    private JSONObject rawData;

    public interface BannerWebViewListener {
        void onJsMessage(@NonNull JsMessage message);

        void handleClick(@NonNull String uri);

        void onError(@NonNull String message);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public BannerWebView(@NonNull Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        // The bridge is registered in the constructor, before any page loads, so every banner page
        // can reach it.
        addJavascriptInterface(new Bridge(), "bannerBridge");
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links the page follows are clicks.
                if (listener != null) {
                    listener.handleClick(url);
                }
                // Returning true stops the WebView from loading the URL itself, so the banner page
                // stays in place.
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (listener != null) {
                    // Only the description is forwarded; the error code and failing URL are
                    // dropped.
                    listener.onError(description);
                }
            }
        });
    }

    public void setBannerWebViewListener(@Nullable BannerWebViewListener listener) {
        this.listener = listener;
    }

    public void setData(@NonNull JSONObject rawData, @NonNull String html) {
        this.rawData = rawData;
        loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    public void sendCommand(@NonNull JsCommand command) throws JSONException {
        // The command's JSON is inlined as a JavaScript object literal, e.g.
        // window.onBannerCommand({"type":"pause"}); the result is ignored.
        evaluateJavascript("window.onBannerCommand(" + command.toJson() + ");", null);
    }

    /** Called by the page on its own thread; messages reach the listener on the main thread. */
    private final class Bridge {
        @JavascriptInterface
        public void postMessage(final String json) {
            final JsMessage message;
            try {
                // Malformed JSON is logged and dropped, and the page gets no error back.
                message = JsMessage.create(new JSONObject(json));
            } catch (JSONException e) {
                Logger.log("bad message from the banner page: " + json);
                return;
            }
            // post moves delivery from the JavaScript bridge thread to the view's UI thread. The
            // listener is read only when the message runs, so clearing it beforehand drops the
            // message.
            post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onJsMessage(message);
                    }
                }
            });
        }

        @JavascriptInterface
        public String getData() {
            // Returns null before setData has been called.
            return rawData == null ? null : rawData.toString();
        }
    }
}
