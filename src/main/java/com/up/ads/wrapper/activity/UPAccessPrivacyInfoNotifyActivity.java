/*
 * Asks the user, in a blocking dialog, for consent to use device information and reports the
 * answer to a callback kept in a static field. launch or setStatusCallback stores the callback
 * before the activity starts. onCreate shows a non-cancelable dialog whose two buttons both lead
 * to answer, which fires the matching callback method and then finishes the activity.
 */
package com.up.ads.wrapper.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.up.ads.UPAdsSdk;

/**
 * 隐私信息授权提示页：用户选择同意或拒绝后通知保存的回调并关闭。
 */
public class UPAccessPrivacyInfoNotifyActivity extends Activity {
    /**
     * Static, so it is still there when the activity is created; a later setStatusCallback
     * overwrites a callback that has not been answered yet.
     */
    private static UPAdsSdk.UPAccessPrivacyInfoStatusCallBack sStatusCallback;

    public static void setStatusCallback(UPAdsSdk.UPAccessPrivacyInfoStatusCallBack callback) {
        sStatusCallback = callback;
    }

    /**
     * 只保存回调，页面由调用方启动。
     */
    public static void launch(UPAdsSdk.UPAccessPrivacyInfoStatusCallBack callback) {
        setStatusCallback(callback);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Not cancelable, so the back key cannot close it without an answer.
        new AlertDialog.Builder(this)
                .setTitle("Privacy")
                .setMessage("We use your device information to show ads that fit you. Do you agree?")
                .setCancelable(false)
                .setPositiveButton("Accept", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answer(true);
                    }
                })
                .setNegativeButton("Refuse", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answer(false);
                    }
                })
                .show();
    }

    private void answer(boolean accepted) {
        // The field is cleared before the call, so a stored callback fires at most once.
        UPAdsSdk.UPAccessPrivacyInfoStatusCallBack callback = sStatusCallback;
        sStatusCallback = null;
        if (callback != null) {
            if (accepted) {
                callback.onAccessPrivacyInfoAccepted();
            } else {
                callback.onAccessPrivacyInfoDefined();
            }
        }
        finish();
    }
}
