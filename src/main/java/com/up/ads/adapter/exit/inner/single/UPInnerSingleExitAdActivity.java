/*
 * Shows a full-screen exit dialog with one ad image and yes, cancel and optional more buttons.
 * InnerSingleExitAd.show starts it with the instance id and settings as extras. onCreate looks
 * that instance up in its static registry to borrow the callback, ad info and bitmaps, builds the
 * views, then fires onAdImpression and sends a show event. Yes and cancel finish the screen, while
 * image and more clicks leave it open. onDestroy reports onAdClosed after any of these, so a
 * cancel yields onAdCancel followed by onAdClosed.
 */
package com.up.ads.adapter.exit.inner.single;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.up.ads.adapter.exit.inner.ExitAdCallback;
import com.up.ads.adapter.exit.inner.UPAppsAdsActivity;
import com.up.ads.adapter.unit.AdInfo;
import com.up.ads.strings.AdKeys;
import com.up.ads.uff3f.advertising.DeviceInfo;
import com.up.ads.uff3f.advertising.EventReporter;
import com.up.ads.uff3f.advertising.TaskScheduler;
import com.up.ads.uff3f.decode.CharsetConfig;
import com.up.ads.abtest.HttpRequest;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class UPInnerSingleExitAdActivity
    extends Activity
    implements View.OnClickListener {
    /**
     * Taken from the InnerSingleExitAd instance; it stays null when that instance is not found,
     * and every callback is then skipped.
     */
    private ExitAdCallback listener;

    private AdInfo adInfo;

    private ImageView imageView;

    private Button moreButton;

    private Button yesButton;

    private Button cancelButton;

    private boolean showMore;

    /**
     * Null when the name is unknown or the weakly held instance has been collected. setupViews
     * then throws on the bitmap read, logs and finishes.
     */
    private InnerSingleExitAd ad;

    private String affJson;

    private String placement;

    private String requestId;

    /**
     * Runs from onCreate and again on each configuration change, replacing the content view so
     * that the view fields always point at the current layout.
     */
    private void setupViews() {
        try {
            setContentView(
                TaskScheduler.getResourceId(
                    this,
                    AdKeys.LAYOUT,
                    "ad_activity_exit_single"
                )
            );

            imageView = (ImageView) findViewById(
                TaskScheduler.getResourceId(
                    this,
                    AdKeys.ID,
                    "ad_inner_exit_single_image"
                )
            );
            moreButton = (Button) findViewById(
                TaskScheduler.getResourceId(
                    this,
                    AdKeys.ID,
                    "ad_inner_exit_single_button_more"
                )
            );
            yesButton = (Button) findViewById(
                TaskScheduler.getResourceId(
                    this,
                    AdKeys.ID,
                    "ad_inner_exit_single_button_yes"
                )
            );
            cancelButton = (Button) findViewById(
                TaskScheduler.getResourceId(
                    this,
                    AdKeys.ID,
                    "ad_inner_exit_single_button_cancel"
                )
            );

            imageView.setOnClickListener(this);
            moreButton.setOnClickListener(this);
            yesButton.setOnClickListener(this);
            cancelButton.setOnClickListener(this);

            // An orientation string of "l" selects the landscape bitmap and any other value the
            // portrait one, both as last loaded by the ad instance.
            if (
                DeviceInfo.getScreenOrientation(this)
                    .equals("l")
            ) {
                imageView.setImageBitmap(ad.getLandscapeBitmap());
            }
            else {
                imageView.setImageBitmap(ad.getPortraitBitmap());
            }

            if (showMore) {
                moreButton.setVisibility(View.VISIBLE);
            }
            else {
                // INVISIBLE rather than GONE keeps the button's space, so the layout is the same
                // with or without "more".
                moreButton.setVisibility(View.INVISIBLE);
            }
        }
        catch (Throwable e) {
            EventReporter.getInstance().logError(
                "UPInnerSingleExitAdActivity layout: " + e.getMessage()
            );
            // onCreate checks isFinishing after this call to skip the impression callback and the
            // show event.
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back counts as a cancel; onDestroy adds onAdClosed afterwards.
        if (listener != null) {
            listener.onAdCancel();
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Ids come from name lookups at runtime, so each branch compares against getResourceId
        // results rather than constants.
        if (
            view
                .getId() == TaskScheduler.getResourceId(
                this,
                AdKeys.ID,
                "ad_inner_exit_single_image"
            )
        ) {
            // Tracking URL, landing page, onAdShown, then a click event that carries the request
            // id. The dialog stays open behind the landing page.
            HttpRequest.sendAdCallbackUrl(adInfo.clickTrackUrl);
            startActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse(adInfo.landingUrl))
            );
            if (listener != null) {
                listener.onAdShown();
            }

            // Reporting errors are swallowed so the click cannot throw from here.
            try {
                HashMap<String, String> hashParams = new HashMap<String, String>();
                if (affJson != null) {
                    hashParams.put(
                        AdKeys.AFF_JSON,
                        URLEncoder.encode(
                            affJson,
                            CharsetConfig.ENCODING
                        )
                    );
                }
                hashParams.put(AdKeys.PLACEMENT, placement);
                hashParams.put("__click_pkg", adInfo.pkg);
                hashParams.put(AdKeys.REQUEST_ID, requestId);
                EventReporter.getInstance()
                    .setEventName("_NEW_INNER_CLICK")
                    .addHashParams(hashParams)
                    .send();
            }
            catch (Throwable e) {}
        }
        else if (
            view
                .getId() == TaskScheduler.getResourceId(
                this,
                AdKeys.ID,
                "ad_inner_exit_single_button_more"
            )
        ) {
            // The app list opens on top without finishing this dialog, so returning shows it
            // again.
            startActivity(new Intent(this, UPAppsAdsActivity.class));
            if (listener != null) {
                listener.onAdMore();
            }
        }
        else if (
            view
                .getId() == TaskScheduler.getResourceId(
                this,
                AdKeys.ID,
                "ad_inner_exit_single_button_yes"
            )
        ) {
            // Yes gives onAdClicked, then finish, after which onDestroy reports onAdClosed.
            if (listener != null) {
                listener.onAdClicked();
            }
            finish();
        }
        else if (
            view
                .getId() == TaskScheduler.getResourceId(
                this,
                AdKeys.ID,
                "ad_inner_exit_single_button_cancel"
            )
        ) {
            if (listener != null) {
                listener.onAdCancel();
            }
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilding reapplies the orientation choice of bitmap; a failure here finishes the
        // activity.
        setupViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before setupViews calls setContentView.
        getWindow()
            .setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            );

        try {
            String instanceName = getIntent().getStringExtra("name");
            showMore = getIntent().getBooleanExtra("showMore", false);
            affJson = getIntent().getStringExtra("affJson");
            placement = getIntent().getStringExtra("placement");
            requestId = getIntent().getStringExtra("requestId");
            // The "name" extra is the instanceId that show put in, used as the registry key.
            ad = InnerSingleExitAd.getInstance(instanceName);
            if (ad != null) {
                listener = ad.getListener();
                adInfo = ad.getAdInfo();
            }
            setupViews();
            // A failed setup finished the screen, so nothing was shown.
            if (isFinishing()) {
                return;
            }

            // onAdImpression fires only after the views were set up.
            if (listener != null) {
                listener.onAdImpression();
            }

            // The show event lists this single offer as a one-element JSON array, e.g.
            // [{"__show_pkg": pkg, "__show_order": 1}].
            JSONArray showOffer = new JSONArray();
            JSONObject tempOfferJSON = new JSONObject();
            tempOfferJSON.put("__show_pkg", adInfo.pkg);
            tempOfferJSON.put("__show_order", 1);
            showOffer.put(tempOfferJSON);

            HashMap<String, String> hashParams = new HashMap<String, String>();
            if (affJson != null) {
                hashParams.put(
                    AdKeys.AFF_JSON,
                    URLEncoder.encode(affJson, CharsetConfig.ENCODING)
                );
            }
            hashParams.put(AdKeys.PLACEMENT, placement);
            hashParams.put("__show_offer", showOffer.toString());
            hashParams.put(AdKeys.REQUEST_ID, requestId);
            EventReporter.getInstance()
                .setEventName("_NEW_INNER_SHOW")
                .addHashParams(hashParams)
                .send();
        }
        catch (Throwable e) {
            // Any failure here is logged and closes the screen, including a JSON or encoding error
            // after onAdImpression has already fired.
            EventReporter.getInstance().logError(
                "UPInnerSingleExitAdActivity onCreate: " + e.getMessage()
            );
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Reported on every destroy, whichever button or error closed the screen.
        if (listener != null) {
            listener.onAdClosed();
        }
    }
}
