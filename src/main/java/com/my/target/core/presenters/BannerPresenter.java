/*
 * Shows an HTML banner in a web view with a close button overlaid at the top right, and passes
 * what the banner's script reports on to a presenter listener. load hands raw data and HTML to the
 * web view and registers this object as its listener. It then either shows the close button at
 * once or posts a delayed task that reveals it. Script messages drive the PlaybackState flags,
 * which gate the fullscreen start command and the pause and resume commands sent back to the
 * script. closeTime is shared by load and resume so that a close delay can be rescheduled for its
 * remaining time.
 */
package com.my.target.core.presenters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.my.target.BannerWebView;
import com.my.target.BitmapHelper;
import com.my.target.BannerContent;
import com.my.target.CloseButton;
import com.my.target.ErrorReporter;
import com.my.target.FullscreenCommand;
import com.my.target.JsClickMessage;
import com.my.target.JsCommand;
import com.my.target.JsErrorMessage;
import com.my.target.JsMessage;
import com.my.target.JsStatMessage;
import com.my.target.Logger;
import com.my.target.ResourceManager;
import com.my.target.StatSender;
import com.my.target.common.models.ImageData;
import com.my.target.core.models.banners.BannerData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * presenter to work with webView banner
 */
public final class BannerPresenter
        implements BannerWebView.BannerWebViewListener, BannerPresenterContract {
    @NonNull
    private final BannerWebView webView;
    @NonNull
    private final CloseButton closeButton;
    @NonNull
    private final RelativeLayout container;
    /**
     * Holds the ready, started and paused flags that decide which commands may be sent to the
     * script.
     */
    @NonNull
    private final PlaybackState state = new PlaybackState();
    @Nullable
    private BannerPresenterContract.PresenterListener listener;
    /**
     * Created anew by each load call, so it stays null until load runs.
     */
    @Nullable
    private BannerPresenter.CloseDelayTask closeTask;
    @Nullable
    private String bannerId;
    /**
     * Wall-clock time in milliseconds at which the close button may appear; -1 means no delay was
     * ever scheduled. It is not cleared when the task runs, so a later resume after the deadline
     * simply shows the button again.
     */
    private long closeTime = -1;

    /**
     * Builds the view tree. The close button is added after the web view so that it draws on top,
     * and it stays hidden until load decides when to show it.
     */
    private BannerPresenter(@NonNull Context context) {
        webView = new BannerWebView(context);
        closeButton = new CloseButton(context);
        container = new RelativeLayout(context);

        closeButton.setContentDescription("Close");
        final RelativeLayout.LayoutParams closeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        closeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeButton.setVisibility(View.GONE);
        closeButton.setLayoutParams(closeLayoutParams);

        final FrameLayout.LayoutParams webLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        webLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        webView.setLayoutParams(webLayoutParams);

        container.addView(webView);

        if (closeButton.getParent() == null) {
            container.addView(closeButton);
        }

        // Sets a default close image from bundled resources; load replaces it when the banner
        // carries its own close icon. If decoding yields null, no bitmap is set here.
        final Bitmap closeBitmap = BitmapHelper.decodeBitmap(ResourceManager.getInstance(context).getResource(ResourceManager.CLOSE_IMAGE));
        if (closeBitmap != null) {
            closeButton.setBitmap(closeBitmap, false);
        }
    }

    @NonNull
    public static BannerPresenter create(@NonNull Context context) {
        return new BannerPresenter(context);
    }

    @Override
    public final void setListener(@Nullable PresenterListener presenterListener) {
        this.listener = presenterListener;
    }

    @Override
    public final void load(final @NonNull BannerContent bannerContent, @NonNull final BannerData banner) {
        // Created before the content check, so scheduleClose always has a task to post once load
        // gets past it.
        closeTask = new BannerPresenter.CloseDelayTask();

        final JSONObject rawData = bannerContent.getRawData();
        final String html = bannerContent.getHtml();
        // Missing data or HTML ends the banner through onClose. The web view then never gets this
        // listener, and the close button stays hidden.
        if (rawData == null || html == null) {
            notifyClosed();
            return;
        }

        bannerId = banner.getId();
        webView.setBannerWebViewListener(this);
        webView.setData(rawData, html);

        final ImageData closeIcon = banner.getCloseIcon();
        if (closeIcon != null) {
            closeButton.setBitmap(closeIcon.getBitmap(), false);
        }

        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCloseClick();
                }
            }
        });

        // The delay is in seconds, so 2.5 becomes 2500 ms. A zero or negative delay shows the
        // button right away.
        if (banner.getAllowCloseDelay() > 0.0f) {
            Logger.log("banner will be allowed to close in " + banner.getAllowCloseDelay() + " seconds");
            scheduleClose((long) (banner.getAllowCloseDelay() * 1000f));
        } else {
            Logger.log("banner is allowed to close");
            closeButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void handleClick(@NonNull String uri) {
        if (listener != null) {
            listener.onClick(uri, container.getContext());
        }
    }

    @Override
    public final void onJsMessage(@NonNull JsMessage message) {
        final String type = message.getType();

        switch (type) {
            // Both error types are reported with the web view's URL and the banner id, but only
            // onError also ends the banner.
            case "onError":
            case "onAdError":
                String errorMessage = ((JsErrorMessage) message).getError();
                if (errorMessage != null) {
                    errorMessage = "JS error: " + errorMessage;
                } else {
                    errorMessage = "JS error";
                }

                final String url = webView.getUrl();
                ErrorReporter.create("JS error").withMessage(errorMessage).withUrl(url).withBannerId(bannerId).send(webView.getContext());

                if (type.equals("onError")) {
                    notifyClosed();
                }
                break;
            // Clearing started makes later pause and resume calls log "not started" and send
            // nothing.
            case "onComplete":
                state.setStarted(false);
                state.setPaused(false);
                notifyClosed();
                break;
            case "onStat":
                StatSender.send(((JsStatMessage) message).getStats(), container.getContext());
                break;
            case "onAdClick":
                if (listener != null) {
                    final String uri = ((JsClickMessage) message).getUrl();
                    listener.onClick(uri, container.getContext());
                }
                break;
            case "onAdStart":
                if (listener != null) {
                    listener.onAdStart(container.getContext());
                }
                break;
            case "onReady":
                // Because markReady runs first, the ready check always passes here. The fullscreen
                // command, carrying the current orientation, is sent only while not yet started.
                // If building it throws, started stays false, so a later onReady tries again.
                state.markReady();
                if (state.isReady()) {
                    if (!state.isStarted()) {
                        final int orientation = container.getContext().getResources().getConfiguration().orientation;
                        try {
                            webView.sendCommand(new FullscreenCommand("fullscreen", null, orientation));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return;
                        }
                        state.setStarted(true);
                    } else {
                        Logger.log("already started");
                    }
                } else {
                    Logger.log("not ready");
                }
                break;
            // A ready banner keeps its ready flag and only loses started; otherwise every flag is
            // cleared. Both paths end the banner.
            case "onNoAd":
                if (state.isReady()) {
                    state.setStarted(false);
                } else {
                    state.reset();
                }
                notifyClosed();
                break;
            // These messages are recognised but need no action here.
            case "onExpand":
            case "onCollapse":
            case "onCloseClick":
            case "onAdStop":
            case "onAdPause":
            case "onAdResume":
            case "onAdComplete":
            case "onSizeChange":
            case "onRequestNewAds":
                break;
        }
    }

    @Override
    public final void destroy() {
        container.removeView(webView);
        webView.destroy();
    }

    @Override
    public final void onError(@NonNull String message) {
        notifyClosed();
    }

    @Override
    public final void pause() {
        if (!state.isStarted()) {
            Logger.log("not started");
            return;
        }
        if (!state.isPaused()) {
            try {
                webView.sendCommand(new JsCommand("pause"));
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            state.setPaused(true);
        } else {
            Logger.log("already paused");
        }
    }

    @Override
    public final void resume() {
        if (!state.isStarted()) {
            Logger.log("not started");
        } else {
            if (state.isPaused()) {
                try {
                    webView.sendCommand(new JsCommand("resume"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
                state.setPaused(false);
            } else {
                Logger.log("already started");
            }
        }
        // Re-checks the close delay on every resume, whatever the playback state. For example,
        // with closeTime 10000 and now 8500, it reschedules for 1500 ms, which keeps the same
        // deadline; with now 11000, it shows the button at once.
        final long curTime = System.currentTimeMillis();
        if (closeTime != -1) {
            if (curTime >= closeTime) {
                closeButton.setVisibility(View.VISIBLE);
            } else {
                final long millisLeft = closeTime - curTime;
                scheduleClose(millisLeft);
            }
        }
    }

    @NonNull
    @Override
    public final View getView() {
        return container;
    }

    private void scheduleClose(long timeoutInMillis) {
        // Pending runs of the task are removed first, so only one delayed reveal is queued at a
        // time. The task is posted to the web view's message queue, which runs it on the UI
        // thread.
        webView.removeCallbacks(closeTask);
        closeTime = System.currentTimeMillis() + timeoutInMillis;
        webView.postDelayed(closeTask, timeoutInMillis);
    }

    private void notifyClosed() {
        if (listener != null) {
            listener.onClose();
        }
    }

    /**
     * Plain flags, read and written only through the presenter's callbacks and the pause and
     * resume calls.
     */
    private static final class PlaybackState {
        private boolean ready;
        private boolean started;
        private boolean paused;

        final void markReady() {
            ready = true;
        }

        final boolean isPaused() {
            return paused;
        }

        final void setPaused(boolean paused) {
            this.paused = paused;
        }

        final void setStarted(boolean started) {
            this.started = started;
        }

        final boolean isStarted() {
            return started;
        }

        final boolean isReady() {
            return ready;
        }

        final void reset() {
            // Used only when onNoAd arrives before the banner was ever ready.
            ready = false;
            started = false;
            paused = false;
        }
    }

    /**
     * Reveals the close button once the scheduled delay has passed.
     */
    private final class CloseDelayTask implements Runnable {
        @Override
        public void run() {
            Logger.log("banner became just closeable");
            closeButton.setVisibility(View.VISIBLE);
        }
    }
}
