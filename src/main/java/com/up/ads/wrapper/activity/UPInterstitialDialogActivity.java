/*
 * Shows a remove-ads message in a dialog and closes the activity when the dialog goes away.
 * Dismissal by the OK button or by canceling calls finish, so the activity does not stay open
 * without its dialog.
 */
package com.up.ads.wrapper.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * 插屏关闭后的“去广告”提示，关闭提示即结束页面。
 */
public class UPInterstitialDialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AlertDialog.Builder(this)
                .setMessage("Remove ads to enjoy the game without interruptions.")
                .setPositiveButton("OK", null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }
}
