/*
 * Loads a banner for one placement by working down its configured list of ad networks until one
 * loads. The constructor posts loadFrom to the main thread, and loadFrom builds an adapter for
 * each entry. It skips entries with no network or no adapter, and on a failed or refused load it
 * destroys that adapter and tries the next index. The first adapter that loads becomes
 * mBannerAdapter, whose view getBannerView returns, and the listener is told it displayed. destroy
 * stops further attempts and releases the loaded adapter.
 */
package com.up.ads.wrapper.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.up.ads.adapter.network.AdClickListener;
import com.up.ads.adapter.network.AdLoadListener;
import com.up.ads.adapter.network.AdapterFactory;
import com.up.ads.adapter.network.banner.BannerAdapter;
import com.up.ads.adapter.unit.AdConfig;
import com.up.ads.adapter.unit.AdType;
import com.up.ads.core.config.AdConfigManager;
import com.up.ads.core.config.PlacementConfig;
import com.up.ads.tool.AdLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 单个广告位的 Banner：按配置顺序逐个尝试广告网络，第一个加载成功的 Banner 视图用于展示。
 */
public class BannerAdWrapper {
    private final Context mContext;
    private final String mPlacementId;
    private UPBannerAdListener mListener;
    private BannerAdapter mBannerAdapter;
    /**
     * A flag kept for callers; neither loading nor the view is affected by it here.
     */
    private boolean mBannerHidden;
    /**
     * Checked before each attempt and when a late load succeeds, so a destroyed wrapper neither
     * starts new loads nor keeps an adapter.
     */
    private boolean mDestroyed;

    /**
     * 加载在主线程上稍后开始，调用方可先设置回调与自身状态。
     */
    public BannerAdWrapper(Context context, String placementId) {
        mContext = context;
        mPlacementId = placementId;
        // Posting defers the load until after the constructor returns, which gives the caller time
        // to set the listener first.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loadFrom(getAdConfigs(), 0);
            }
        });
    }

    protected void setUpBannerAdListener(UPBannerAdListener listener) {
        mListener = listener;
    }

    /**
     * @return 已加载的 Banner 视图，加载成功前为 null
     */
    public View getBannerView() {
        return mBannerAdapter == null ? null : mBannerAdapter.getView();
    }

    public boolean isBannerHidden() {
        return mBannerHidden;
    }

    public void setBannerHide(boolean hide) {
        mBannerHidden = hide;
    }

    public void destroy() {
        mDestroyed = true;
        if (mBannerAdapter != null) {
            mBannerAdapter.destroy();
            mBannerAdapter = null;
        }
    }

    private List<AdConfig> getAdConfigs() {
        // The placement key joins the banner ad type and the placement id with an underscore.
        PlacementConfig config = AdConfigManager.getInstance().getPlacementConfig(AdType.BANNER + "_" + mPlacementId);
        if (config == null || config.getAdConfigs() == null) {
            AdLog.warn("BannerAdWrapper not found AD placement: " + mPlacementId);
            // An empty list makes loadFrom stop at once, so the listener is never called.
            return new ArrayList<>();
        }
        return config.getAdConfigs();
    }

    /**
     * 从 index 开始尝试：网络不可用或拒绝该单元则跳过，加载失败则换下一个。
     */
    private void loadFrom(final List<AdConfig> configs, final int index) {
        // Running past the end of the list ends silently, because the listener has no failure
        // method.
        if (mDestroyed || index >= configs.size()) {
            return;
        }
        AdConfig config = configs.get(index);
        final BannerAdapter adapter = config.network == null ? null : AdapterFactory.createAdapter(mContext, config.network);
        if (adapter == null) {
            loadFrom(configs, index + 1);
            return;
        }
        adapter.setConfig(config);
        if (config.adType != null) {
            adapter.setAdType(config.adType);
        }
        adapter.setClickListener(new AdClickListener() {
            @Override
            public void onClick() {
                if (mListener != null) {
                    mListener.onClicked();
                }
            }
        });
        // A one-element array lets the anonymous listener record an answer that code after load
        // can read. Together with isLoading, it separates adapters that answered at once or are
        // still loading from those that refused the unit.
        final boolean[] answered = new boolean[1];
        adapter.load(new AdLoadListener() {
            @Override
            public void onAdLoaded() {
                answered[0] = true;
                if (mDestroyed) {
                    // A load that finishes after destroy is thrown away, and its adapter is
                    // released rather than kept.
                    adapter.destroy();
                    return;
                }
                mBannerAdapter = adapter;
                if (mListener != null) {
                    mListener.onDisplayed();
                }
            }

            @Override
            public void onAdFailed(String message) {
                answered[0] = true;
                AdLog.debug("BannerAdWrapper " + mPlacementId + " load failed: " + message);
                adapter.destroy();
                // When failures are reported synchronously, the call stack grows by one frame for
                // each entry tried.
                loadFrom(configs, index + 1);
            }
        });
        // An adapter that refuses the unit (no unit id or app key) starts no load and never
        // answers: the unit is passed over as a failed one.
        if (!answered[0] && !adapter.isLoading()) {
            AdLog.debug("BannerAdWrapper " + mPlacementId + " unit refused: " + config.network);
            adapter.destroy();
            loadFrom(configs, index + 1);
        }
    }
}
