/*
 * Shows a portrait screen with a title bar, a close button and a WebView. The WebView loads the
 * configured base URL with the shared event parameters and the app id added as a query. Store
 * links and links to other hosts leave the app through view intents, while pages on the base URL's
 * host load in place. A progress dialog covers each page load, and any error during setup is
 * logged and ends the screen.
 */
package com.up.ads.adapter.exit.inner;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.up.ads.uff3f.advertising.EventReporter;
import com.up.ads.uff3f.advertising.TaskScheduler;
import com.up.ads.core.config.AdConfigRegistry;
import com.up.ads.strings.AdKeys;
import com.up.ads.tool.http.UrlQuery;

import java.util.HashMap;
import java.util.Map;

public class UPAppsAdsActivity extends Activity{
    TextView titleView;
    ImageView closeButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try{
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            // Layout and view ids are looked up by resource name at run time. Any exception from
            // these lookups or the casts reaches the catch below, which logs it and finishes the
            // screen.
            setContentView(TaskScheduler.getResId(this, AdKeys.LAYOUT_TYPE, "ad_activity_apps_ads"));
            final ProgressDialog dialog = new ProgressDialog(this);
            WebView webView = (WebView) findViewById(TaskScheduler.getResId(this, AdKeys.ID_TYPE, "ad_apps_ads_webview"));
            closeButton = (ImageView) findViewById(TaskScheduler.getResId(this, AdKeys.ID_TYPE, "ad_apps_ads_close"));
            titleView = (TextView) findViewById(TaskScheduler.getResId(this, AdKeys.ID_TYPE, "ad_apps_ads_title"));
            // The title defaults to the packaged string and is replaced by the registry's app name
            // when that name is non-empty.
            String title = getResources().getString(TaskScheduler.getResId(this, "string", "ad_apps_title"));
            if(!TextUtils.isEmpty(AdConfigRegistry.getInstance().getAppName())) {
                title = AdConfigRegistry.getInstance().getAppName();
            }
            titleView.setText(title);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UPAppsAdsActivity.this.finish();
                }
            });

            webView.getSettings().setJavaScriptEnabled(true);
            // The bridge is registered under the name activity, and its class declares no members
            // of its own.
            webView.addJavascriptInterface(new ActivityJsBridge(), "activity");
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if(url.startsWith("market:")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivity(intent);
                            return true;
                        }
                        url = "https://play.google.com/store/apps/" + url.substring(9);
                    }
                    // Links off the page's own host open outside the app, away from the bridge;
                    // the page's own navigation stays inside this WebView.
                    if (!TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(AdConfigRegistry.getInstance().getBaseUrl()).getHost())) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivity(intent);
                        }
                        // The link is consumed even when no app can open it, so the WebView does
                        // not load it.
                        return true;
                    }
                    view.loadUrl(url);
                    return true;
                }

                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    // The dialog belongs to this screen; it is shown on every page start,
                    // including navigation inside the WebView, and hidden when a page finishes.
                    dialog.show();
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    dialog.dismiss();
                }
            });
            // Common event parameters go in first, so an app-id entry among them is replaced by
            // the registry's app id.
            Map<String,String> params = new HashMap<>();
            params.putAll(EventReporter.commonParams);
            params.put(AdKeys.APP_ID, AdConfigRegistry.getInstance().getAppId());
            String pubUrl = new UrlQuery().addParams(params).appendToUrl(AdConfigRegistry.getInstance().getBaseUrl());
            webView.loadUrl(pubUrl);
        } catch (Throwable e) {
            EventReporter.getInstance().logError("UPAppsAdsActivity onCreate: " + e.getMessage());
            this.finish();
        }
    }

    private final class ActivityJsBridge {

    }
}
