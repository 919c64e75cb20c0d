/*
 * Shows an exit ad when the game's back button is pressed and relays its outcome to the game
 * through PolyProxyCallback. The shared instance holds the game activity weakly, the callback, and
 * a request for the exit placement that is built lazily from AdConfigManager. setGameActivity must
 * come before init and onBackPressed; otherwise neither finds an activity and the back press
 * reports no exit ad. init only preloads, while onBackPressed picks a ready ExitAdapter, wires its
 * callback, shows it and reports the show to the request.
 */
package com.up.ads.unity;

import android.app.Activity;

import com.up.ads.adapter.BaseAdAdapter;
import com.up.ads.adapter.exit.inner.ExitAdCallback;
import com.up.ads.adapter.exit.loader.ExitAdapter;
import com.up.ads.adapter.unit.AdType;
import com.up.ads.core.config.AdConfigManager;
import com.up.ads.core.config.PlacementConfig;
import com.up.ads.core.request.AdRequest2;
import com.up.ads.core.request.AdRequestFactory;
import com.up.ads.strings.AdKeys;

import java.lang.ref.WeakReference;

/**
 * 返回键管理：游戏按返回键时展示已加载的退出广告，并把退出广告的结果发给游戏；
 * 没有可展示的退出广告时通知游戏自行处理。
 */
public class BackPressManager {
    /**
     * Event names passed as the first argument of sendToUnity.
     */
    public static final String EVENT_NO_EXIT_AD = "backpress_noexitad";
    public static final String EVENT_EXIT_SHOWN = "exitad_didshow";
    public static final String EVENT_EXIT_CLICKED = "exitad_didclick";
    public static final String EVENT_EXIT_CONFIRMED = "exitad_didexit";
    public static final String EVENT_EXIT_CANCELLED = "exitad_didcancel";
    public static final String EVENT_EXIT_MORE = "exitad_didmore";
    public static final String EVENT_EXIT_CLOSED = "exitad_didclose";

    private static BackPressManager sInstance;

    /**
     * Held weakly so the manager does not keep a destroyed activity alive; once it is collected,
     * init does nothing and back presses report no exit ad.
     */
    private WeakReference<Activity> mGameActivity;
    private PolyProxyCallback mPolyProxyCallback;
    private AdRequest2<BaseAdAdapter> mRequest;

    public static synchronized BackPressManager getInstance() {
        if (sInstance == null) {
            sInstance = new BackPressManager();
        }
        return sInstance;
    }

    public void setGameActivity(Activity activity) {
        mGameActivity = new WeakReference<>(activity);
    }

    public void setPolyProxyCallback(PolyProxyCallback polyProxyCallback) {
        mPolyProxyCallback = polyProxyCallback;
    }

    /**
     * 预加载退出广告位的广告，没有退出广告位配置时什么也不做。
     */
    public void init() {
        Activity activity = getGameActivity();
        AdRequest2<BaseAdAdapter> request = getRequest();
        if (activity != null && request != null) {
            request.loadAd(activity);
        }
    }

    public void onBackPressed() {
        Activity activity = getGameActivity();
        AdRequest2<BaseAdAdapter> request = getRequest();
        BaseAdAdapter adapter = null;
        if (activity != null && request != null) {
            adapter = request.createAdapter(activity, null, true);
            if (adapter == null) {
                // The load that createAdapter started may be done already (the in-house exit ads
                // load from the downloaded files at once).
                adapter = request.createAdapter(activity, null, false);
            }
        }
        // instanceof is false for null, so a missing adapter, one of another kind or one not yet
        // ready all lead to the no-exit-ad event, and isReady is never called on null.
        if (!(adapter instanceof ExitAdapter) || !adapter.isReady()) {
            send(EVENT_NO_EXIT_AD, "No exit ad is ready", "");
            return;
        }
        ((ExitAdapter) adapter).setExitAdCallback(new ExitAdCallback() {
            @Override
            public void onAdImpression() {
                send(EVENT_EXIT_SHOWN, "Exit ad displayed", "");
            }

            @Override
            public void onAdShown() {
                send(EVENT_EXIT_CLICKED, "Exit ad offer clicked", "");
            }

            @Override
            public void onAdClicked() {
                send(EVENT_EXIT_CONFIRMED, "User chose to exit", "");
            }

            @Override
            public void onAdCancel() {
                send(EVENT_EXIT_CANCELLED, "User chose to stay", "");
            }

            @Override
            public void onAdMore() {
                send(EVENT_EXIT_MORE, "User opened more apps", "");
            }

            @Override
            public void onAdClosed() {
                send(EVENT_EXIT_CLOSED, "Exit ad closed", "");
            }
        });
        adapter.show();
        // Reported only after show() has been called, with the adapter's own request id.
        request.onAdShown(adapter, adapter.getRequestId());
    }

    private Activity getGameActivity() {
        return mGameActivity == null ? null : mGameActivity.get();
    }

    private AdRequest2<BaseAdAdapter> getRequest() {
        // Built only once a config exists; while the exit placement has none, every call looks it
        // up again and returns null. The key is AdType.EXIT, an underscore and the default
        // placement.
        if (mRequest == null) {
            PlacementConfig config = AdConfigManager.getInstance().getPlacementConfig(AdType.EXIT + "_" + AdKeys.DEFAULT_PLACEMENT);
            if (config != null) {
                mRequest = AdRequestFactory.create(config);
            }
        }
        return mRequest;
    }

    private void send(String event, String state, String message) {
        // Without a callback the events are dropped.
        if (mPolyProxyCallback != null) {
            mPolyProxyCallback.sendToUnity(event, state, message);
        }
    }
}
