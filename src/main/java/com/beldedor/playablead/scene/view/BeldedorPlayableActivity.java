/*
 * Reads the PlayableAdModel parceled under "playableModel" in the "playableModelBundle" extra and
 * finishes at once when the model, its HTML path or the file itself is missing. Otherwise it shows
 * that file in a WebView with JavaScript and file access turned on, and destroys the WebView along
 * with the activity.
 */
package com.beldedor.playablead.scene.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.beldedor.playablead.scene.models.PlayableAdModel;

import java.io.File;

/**
 * Plays one playable ad: its local HTML page, which loads its style sheet and files beside it, in
 * a full-screen WebView. Back closes it.
 */
public class BeldedorPlayableActivity extends Activity {

    private WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getBundleExtra("playableModelBundle");
        if (bundle != null) {
            // Unparceling a custom Parcelable needs a class loader that knows PlayableAdModel;
            // without one, getParcelable can fail with ClassNotFoundException.
            bundle.setClassLoader(PlayableAdModel.class.getClassLoader());
        }
        PlayableAdModel model = bundle == null ? null : (PlayableAdModel) bundle.getParcelable("playableModel");
        if (model == null || model.htmlPath == null || !new File(model.htmlPath).exists()) {
            finish();
            return;
        }

        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        setContentView(webView);
        webView.loadUrl(Uri.fromFile(new File(model.htmlPath)).toString());
    }

    @Override
    protected void onDestroy() {
        // Null when onCreate finished early.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
