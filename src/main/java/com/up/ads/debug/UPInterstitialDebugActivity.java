/*
 * Debug screen for interstitials. It collects every ad config from all placements into parallel
 * lists of network names and ad keys and hands them to the network list fragment with type code 1.
 * Open, click and close events from that fragment are written to the log and to a log fragment.
 * Each onResume starts loading all placements in the background and then repaints the list, so
 * rows turn ready once loads have ended and the list is refreshed.
 */
package com.up.ads.debug;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.up.ads.core.config.AdConfigManager;
import com.up.ads.core.config.PlacementConfig;
import com.up.ads.core.request.AdRequest2;
import com.up.ads.core.request.AdRequestFactory;
import com.up.ads.adapter.unit.AdConfig;
import com.up.ads.tool.AdLog;
import com.up.ads.tool.Helper;

import java.util.ArrayList;
import java.util.Map;

public class UPInterstitialDebugActivity extends FragmentActivity {

    /**
     * Both fragments stay null when onCreate finishes early for lack of placements.
     */
    UPAdUnionDebugFragment adUnionFragment;
    UPLogMessageDebugFragment logFragment;

    /**
     * 预加载后台开启所有的广告网络
     */
    private void preloadAds() {
        // Runs on every onResume. Each placement gets a request, and its load runs on the worker
        // pool with this activity. A null request is skipped.
        Map<String, PlacementConfig> placementConfigMap = AdConfigManager.getInstance().getPlacements();
        for (PlacementConfig config : placementConfigMap.values()) {
            final AdRequest2 adRequest = AdRequestFactory.create(config);
            Helper.runInWorkThreadPool(new Runnable() {
                @Override
                public void run() {
                    if (adRequest != null) {
                        adRequest.loadAd(UPInterstitialDebugActivity.this);
                    }
                }
            });
        }
    }

    /**
     * Events are logged as the row's network name plus the event. Network A opening an ad appends
     * "A onAdOpened " to the log view.
     */
    UPAdUnionDebugFragment.AdUnionListener adUnionListener = new UPAdUnionDebugFragment.AdUnionListener() {
        @Override
        public void onAdOpened(String message) {
            message = message + " onAdOpened ";
            AdLog.log("UPInterstitialDebugActivity " + message);
            logFragment.appendLog(message);
        }

        @Override
        public void onAdFailed(String message) {
        }

        // Interstitials give no reward.
        @Override
        public void onAdRewarded(String message) {
        }

        @Override
        public void onAdClicked(String message) {
            message = message + " onAdClicked ";
            AdLog.log("UPInterstitialDebugActivity " + message);
            logFragment.appendLog(message);
        }

        @Override
        public void onAdClosed(String message) {
            message = message + " onAdClosed ";
            AdLog.log("UPInterstitialDebugActivity " + message);
            logFragment.appendLog(message);
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Helper.getResId(getApplicationContext(), "layout", "ad_activity_debug_interstitial"));

        Map<String, PlacementConfig> placementConfigMap = AdConfigManager.getInstance().getPlacements();
        // Without placements the screen closes at once and no fragment is made.
        if (placementConfigMap == null) {
            Toast.makeText(this, "没有拿到配置，请确认后再试", Toast.LENGTH_SHORT).show();
            finish();
        } else {

            ArrayList<String> adUnionList = new ArrayList<>();
            ArrayList<String> adTokenList = new ArrayList<>();
            // Every config adds one entry to both lists at the same index, which the fragment
            // relies on when it pairs names with keys. A network used in several placements
            // appears several times.
            for (PlacementConfig config : placementConfigMap.values()) {
                ArrayList<AdConfig> tempList = config.getAdConfigs();
                if (tempList != null && !tempList.isEmpty()) {
                    for (AdConfig adConfig : tempList) {
                        adUnionList.add(adConfig.network);
                        adTokenList.add(adConfig.getAdKey());
                    }
                }
            }

            // Type 1 makes the fragment take its row names from AdNetworkNames.getAdNames.
            adUnionFragment = UPAdUnionDebugFragment.newInstance(1, adUnionList, adTokenList);
            adUnionFragment.setListener(adUnionListener);
            logFragment = UPLogMessageDebugFragment.newInstance();

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(Helper.getResId(getApplicationContext(), "id", "adUnionLayout"), adUnionFragment);
            transaction.replace(Helper.getResId(getApplicationContext(), "id", "logMessageLayout"), logFragment);
            transaction.commit();

            TextView typeText = findViewById(Helper.getResId(getApplicationContext(), "id", "txt_ad_type"));
            typeText.setText("插屏("+AdNetworkNames.getSdkVersion()+")");
            // The refresh icon rebinds every row, so ads that finished loading since the last
            // paint show as ready.
            findViewById(Helper.getResId(getApplicationContext(), "id", "icon_ad_refresh")).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Helper.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            adUnionFragment.refresh();
                        }
                    });
                }
            });

            findViewById(Helper.getResId(getApplicationContext(), "id", "icon_ad_explain")).setOnClickListener(new View.OnClickListener() {
                // Found once, when the listener is created, then toggled between visible and gone
                // on each tap.
                final View debugExplain = findViewById(Helper.getResId(getApplicationContext(), "id", "ad_debug_explain"));

                @Override
                public void onClick(View v) {
                    debugExplain.setVisibility(debugExplain.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loads run on worker threads, so the refresh right after may not see them finish. The
        // refresh icon can repaint later.
        preloadAds();
        if (adUnionFragment != null) {
            adUnionFragment.refresh();
        }
    }
}
