/*
 * Debug screen for reward video ads. On create it reads the default reward video placement config,
 * passes that placement's networks to an ad union fragment and places a log fragment in a second
 * container. On every resume it starts an ad load for the same placement on a worker thread and
 * refreshes the network list. The adListener field receives ad events from the fragment and writes
 * them to the log. When an ad closes, the listener decides whether the view earned a reward,
 * either from a reward callback or by comparing watch time with the placement's minimum.
 */
package com.up.ads.debug;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.up.ads.adapter.unit.AdNetwork;
import com.up.ads.adapter.unit.AdNetworkConfig;
import com.up.ads.adapter.unit.AdType;
import com.up.ads.core.config.PlacementConfig;
import com.up.ads.core.config.AdConfigManager;
import com.up.ads.core.request.AdRequest2;
import com.up.ads.core.request.AdRequestFactory;
import com.up.ads.strings.AdKeys;
import com.up.ads.tool.Helper;
import com.up.ads.tool.LogUtil;

import java.util.ArrayList;

public class UPRewardVideoDebugActivity extends FragmentActivity {



    /**
     * Both fragments are created in onCreate. The listener writes to logFragment, so events are
     * expected only after onCreate has run.
     */
    private UPAdUnionDebugFragment adUnionFragment;
    private UPLogMessageDebugFragment logFragment;

    /**
     * Minimum watch time in seconds, taken from the placement config. It stays 0 until onCreate
     * reads it.
     */
    private long minWatchSeconds = 0;

    private void showRewardVideo(){
        // Uses the same placement key as onCreate. The null check inside the runnable skips the
        // load when no request was produced.
        final AdRequest2 adRequest = AdRequestFactory.create(AdConfigManager.getInstance().getPlacementConfig(AdType.REWARDVIDEO + "_" + AdKeys.DEFAULT_PLACEMENT));
        Helper.runInWorkThreadPool(new Runnable() {
            @Override
            public void run() {
                if(adRequest != null) {
                    adRequest.loadAd(UPRewardVideoDebugActivity.this);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout and every view id are looked up by name at runtime through Helper.getResId
        // rather than through R constants.
        setContentView(Helper.getResId(getApplicationContext(), "layout", "ad_activity_debug_video"));

        PlacementConfig adConfigInfo = AdConfigManager.getInstance().getPlacementConfig(AdType.REWARDVIDEO + "_" + AdKeys.DEFAULT_PLACEMENT);
        // Without a config the screen shows a toast and closes. The early return skips the
        // fragment setup below.
        if(adConfigInfo == null) {
            Toast.makeText(UPRewardVideoDebugActivity.this, "没有拿到配置，请确认后再试", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        minWatchSeconds = adConfigInfo.getMinWatchTime();

        // adNames and labelNames are filled in parallel, so index i of each refers to the same
        // network. Both stay empty when the config lists no networks.
        ArrayList<AdNetworkConfig> adConfigs = adConfigInfo.getAdNetworks();
        ArrayList<String> adNames = new ArrayList<>();
        ArrayList<String> labelNames = new ArrayList<>();
        if(adConfigs != null && !adConfigs.isEmpty()) {
            for(AdNetworkConfig item:adConfigs) {
                adNames.add(item.name);
                labelNames.add(item.getLabel());
            }
        }

        adUnionFragment = UPAdUnionDebugFragment.newInstance(2, adNames, labelNames);
        // The listener is attached before the transaction is committed. adListener is a field
        // initializer, so it is already non-null here.
        adUnionFragment.setListener(adListener);
        logFragment = UPLogMessageDebugFragment.newInstance();

        FragmentManager fManager = getSupportFragmentManager();
        FragmentTransaction fTransaction = fManager.beginTransaction();
        fTransaction.replace(Helper.getResId(getApplicationContext(), "id", "adUnionLayout"), adUnionFragment);
        fTransaction.replace(Helper.getResId(getApplicationContext(), "id", "logMessageLayout"), logFragment);

        // commit only schedules the transaction, so the fragments are attached after onCreate
        // returns.
        fTransaction.commit();


        TextView tvAdType = findViewById(Helper.getResId(getApplicationContext(), "id", "txt_ad_type"));
        tvAdType.setText("视频" + "(" + AdNetworkNames.getSdkVersion() + ")");

        findViewById(Helper.getResId(getApplicationContext(), "id", "icon_ad_refresh")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Helper.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // The refresh is posted through Helper.runOnMainThread.
                        adUnionFragment.refresh();
                    }
                });
            }
        });

        findViewById(Helper.getResId(getApplicationContext(), "id", "icon_ad_explain")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                View debugExplain = findViewById(Helper.getResId(getApplicationContext(), "id", "ad_debug_explain"));
                // Toggles between VISIBLE and GONE. A view that starts INVISIBLE becomes VISIBLE.
                debugExplain.setVisibility(debugExplain.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including a return from a shown ad, so each resume starts a new
        // load before the list refresh.
        showRewardVideo();
        if(adUnionFragment != null) {
            adUnionFragment.refresh();
        }
    }

    /**广告状态监听类*/
    UPAdUnionDebugFragment.AdUnionListener adListener = new UPAdUnionDebugFragment.AdUnionListener() {
        // A startTime of 0 means no open has been recorded. Both fields are shared across
        // successive ads on this screen.
        private long startTime = 0;
        private boolean rewarded = false;
        @Override
        public void onAdRewarded(String adNetworkName) {
            // This only sets the flag. The reward result is logged later, in onAdClosed.
            rewarded = true;
        }

        @Override
        public void onAdFailed(String adNetworkName) {
        }

        @Override
        public void onAdOpened(String adNetworkName) {
            String log = adNetworkName + " " + "onAdOpened ";
            LogUtil.log("UPRewardVideoDebugActivity " + log);
            logFragment.appendLog(log);
            startTime = System.currentTimeMillis();
            // Clears any reward left over from a previous ad, so each ad is judged on its own.
            rewarded = false;
        }

        @Override
        public void onAdClicked(String adNetworkName) {
            String log = adNetworkName + " " + "onAdClicked ";
            LogUtil.log("UPRewardVideoDebugActivity " + log);
            logFragment.appendLog(log);
        }

        @Override
        public void onAdClosed(String adNetworkName) {

            long watchedSeconds = 0;
            if(startTime > 0) {
                // Milliseconds are scaled and then truncated. For example, 15,400 ms becomes 15.4,
                // which is cast to 15 seconds. Resetting startTime means a second close without an
                // open counts as 0 seconds.
                watchedSeconds = (long)((System.currentTimeMillis() - startTime) * 0.001);
                startTime = 0;
            }
            // 这些广告商按rewarded标记判断是否奖励，其余按观看时长判断

            String log = "";
            // Names are matched with equals on adNetworkName, so the callback needs a non-null
            // name.
            if(adNetworkName.equals(AdNetwork.ADMOB.getKey())
                    || adNetworkName.equals(AdNetwork.ADMOB_NEW.getKey())
                    || adNetworkName.equals(AdNetwork.MAIO.getKey())
                    || adNetworkName.equals(AdNetwork.NEND.getKey())
                    || adNetworkName.equals(AdNetwork.PLAYABLEADS.getKey())
                    || adNetworkName.equals(AdNetwork.PLAYABLEADS_INNER.getKey()))
            {
                if(rewarded) {
                    log = adNetworkName + " " + "onAdRewarded ";
                } else {
                    log = adNetworkName + " " + "onAdDontReward ";
                }
            } else {
                // With a minimum of 15 seconds, a 14-second view logs onAdDontReward. A close with
                // no recorded open counts as 0 seconds, so it is rewarded only when the minimum is
                // 0.
                if(watchedSeconds >= minWatchSeconds) {
                    log = adNetworkName + " " + "onAdRewarded ";
                } else {
                    log =  adNetworkName + " " + "onAdDontReward ";
                }
            }

            LogUtil.log("UPRewardVideoDebugActivity " + log);
            logFragment.appendLog(log);

            // The reward decision is always logged before the close entry.
            log = adNetworkName + " " + "onAdClosed ";
            LogUtil.log("UPRewardVideoDebugActivity " + log);
            logFragment.appendLog(log);
        }
    };
}
