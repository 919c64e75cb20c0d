/*
 * Shows the chosen exit ads as a full-screen list with yes, cancel, close and an optional more
 * button, and turns each user action into a call on the ad's ExitAdCallback. onCreate reads the
 * extras set by InnerListExitAd.show, looks that object up by its instance id, and takes its
 * listener, chosen ads and bitmap map by reference. It then builds the layout and reports one
 * impression and one show event listing the ads in order. Leaving the screen by any path ends in
 * onDestroy, which reports the close.
 */
package com.up.ads.adapter.exit.inner.list;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.up.ads.adapter.exit.inner.ExitAdCallback;
import com.up.ads.adapter.exit.inner.UPAppsAdsActivity;
import com.up.ads.adapter.unit.AdInfo;
import com.up.ads.uff3f.advertising.EventReporter;
import com.up.ads.uff3f.advertising.TaskScheduler;
import com.up.ads.uff3f.decode.CharsetConfig;
import com.up.ads.strings.AdKeys;
import com.up.ads.tool.AdLog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UPInnerListExitAdActivity extends Activity implements View.OnClickListener {
    /**
     * Extra keys shared with InnerListExitAd.show, which fills each of them.
     */
    public static final String INSTANCE_NAME = "name";
    public static final String SHOW_MORE_KEY = "showMore";
    public static final String AFF_JSON = "affJson";
    public static final String PLACEMENT = "placement";
    public static final String REQUEST_ID = "requestId";
    private ListView listView;
    private Button yesButton;
    private Button cancelButton;
    private Button moreButton;
    private ImageView closeButton;
    private ExitAdCallback adCallback;
    private boolean showMore;
    private InnerListExitAd innerAd;
    /**
     * These start empty, so a lookup that finds no ad still gives the adapter and the show event
     * an empty list.
     */
    private ArrayList<AdInfo> selectedAds = new ArrayList<>();
    private Map<String, Bitmap> bitmapCache = new HashMap<>();
    private String placement;
    private String requestId;
    private String affJson;

    /**
     * Runs however the screen ends, so a cancel or yes is followed by a close report. A screen
     * that finishes after a failed setup also reports a close when a listener was found.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adCallback != null) {
            adCallback.onAdClosed();
        }
    }

    /**
     * Also rerun on configuration changes; each run sets the content again and builds a new list
     * adapter over the same shared list and bitmap map.
     */
    private void setupLayout() {
        try {
            setContentView(TaskScheduler.getResId(this, AdKeys.LAYOUT_TYPE, "ad_activity_exit_list"));
            //close
            closeButton = (ImageView) findViewById(TaskScheduler.getResId(this, AdKeys.ID_TYPE, "ad_inner_exit_list_close"));
            //listview
            listView = (ListView) findViewById(TaskScheduler.getResId(this, AdKeys.ID_TYPE, "ad_inner_exit_list_list"));
            //moreButton
            moreButton = (Button) findViewById(TaskScheduler.getResId(this, AdKeys.ID_TYPE, "ad_inner_exit_list_button_more"));

            //yesButton
            yesButton = (Button) findViewById(TaskScheduler.getResId(this, AdKeys.ID_TYPE, "ad_inner_exit_list_button_yes"));
            //cancelButton
            cancelButton = (Button) findViewById(TaskScheduler.getResId(this, AdKeys.ID_TYPE, "ad_inner_exit_list_button_cancel"));

            closeButton.setOnClickListener(this);
            moreButton.setOnClickListener(this);
            yesButton.setOnClickListener(this);
            cancelButton.setOnClickListener(this);

            InnerListExitAdapter adapter = new InnerListExitAdapter(this, selectedAds);
            adapter.setBitmapCache(bitmapCache);
            adapter.setAdListener(adCallback);
            adapter.setAffJson(affJson);
            adapter.setPlacement(placement);
            listView.setAdapter(adapter);
            // INVISIBLE rather than GONE keeps the more button's space in the layout.
            if (showMore) {
                moreButton.setVisibility(View.VISIBLE);
            } else {
                moreButton.setVisibility(View.INVISIBLE);
            }
        } catch (Throwable e) {
            // Any lookup or cast failure ends the screen; onCreate checks isFinishing afterwards
            // to skip the impression.
            AdLog.error(e.getMessage());
            EventReporter.getInstance().logError("UPInnerListExitAdActivity layout: " + e.getMessage());
            finish();
        }
    }


    @Override
    public void onBackPressed() {
        // Back counts as a cancel, reported before the default handling finishes the screen.
        if (adCallback != null) {
            adCallback.onAdCancel();
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Ids are resolved by resource name on each click and compared with the clicked view's id.
        if (v.getId() == TaskScheduler.getResId(this, AdKeys.ID_TYPE, "ad_inner_exit_list_button_more")) {
            // More opens the apps web screen on top and leaves this one open, so no close is
            // reported yet.
            startActivity(new Intent(this, UPAppsAdsActivity.class));
            if (adCallback != null) {
                adCallback.onAdMore();
            }
        } else if (v.getId() == TaskScheduler.getResId(this, AdKeys.ID_TYPE, "ad_inner_exit_list_button_yes")) {
            if (adCallback != null) {
                adCallback.onAdClicked();
            }
            // Yes reports a click and finishes; onDestroy then reports the close.
            this.finish();
        } else if (v.getId() == TaskScheduler.getResId(this, AdKeys.ID_TYPE, "ad_inner_exit_list_button_cancel")
                || v.getId() == TaskScheduler.getResId(this, AdKeys.ID_TYPE, "ad_inner_exit_list_close")
        ) {
            if (adCallback != null) {
                adCallback.onAdCancel();
            }
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // When this callback is delivered, the layout is rebuilt for the new configuration with
        // the same shared ads, callback and options.
        setupLayout();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        try {
            String instanceName = this.getIntent().getStringExtra(INSTANCE_NAME);
            showMore = this.getIntent().getBooleanExtra(SHOW_MORE_KEY, false);
            affJson = this.getIntent().getStringExtra(AFF_JSON);
            placement = this.getIntent().getStringExtra(PLACEMENT);
            requestId = this.getIntent().getStringExtra(REQUEST_ID);

            // An unknown or collected instance leaves adCallback null and the lists empty. The
            // screen is still shown, and the event lists no ads.
            innerAd = InnerListExitAd.findInstance(instanceName);
            if (innerAd != null) {
                adCallback = innerAd.getListener();
                selectedAds = innerAd.getSelectedAds();
                bitmapCache = innerAd.getBitmapCache();
            }
            setupLayout();
            // A failed layout finished the screen, so nothing was shown.
            if (isFinishing()) {
                return;
            }
            if (adCallback != null) {
                adCallback.onAdImpression();
            }

            // Each entry pairs an ad's package with its 1-based position, so two ads give orders 1
            // and 2, in the same order as the list.
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < selectedAds.size(); i++) {
                AdInfo adInfo = selectedAds.get(i);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("__show_pkg", adInfo.pkg);
                jsonObject.put("__show_order", i + 1);
                jsonArray.put(jsonObject);
            }

            Map<String, String> params = new HashMap<String, String>();
            // affJson is URL-encoded with the configured charset before it goes into the event.
            // Placement and request id go in as given, null included.
            if (affJson != null) {
                params.put(AdKeys.AFF_JSON, URLEncoder.encode(affJson, CharsetConfig.ENCODING));
            }
            params.put(AdKeys.PLACEMENT, placement);
            params.put("__show_offer", jsonArray.toString());
            params.put(AdKeys.REQUEST_ID, requestId);
            EventReporter.getInstance().setEventName("_NEW_INNER_SHOW").addParams(params).send();
        } catch (Throwable e) {
            // Any failure, including in encoding or the event send, is logged and closes the
            // screen, which then reports a close through onDestroy.
            EventReporter.getInstance().logError("UPInnerListExitAdActivity onCreate: " + e.getMessage());
            finish();
        }
    }
}
