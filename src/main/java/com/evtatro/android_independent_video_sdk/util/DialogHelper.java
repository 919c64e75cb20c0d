/*
 * Shows a dialog asking whether to continue downloading off WiFi and passes the user's choice on
 * as View click callbacks.
 */
package com.evtatro.android_independent_video_sdk.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

/**
 * 对话框
 */
public class DialogHelper {

    /**
     * 非 WiFi 网络时询问是否继续下载。点击按钮后对话框关闭，再回调对应的监听。
     */
    public static void showNetworkDialog(Activity activity, final View.OnClickListener onContinue,
                                         final View.OnClickListener onCancel) {
        // With setCancelable(false), the back key and outside taps do nothing. The dialog closes
        // only through one of the two buttons, so at most one callback runs, and none when that
        // listener is null.
        new AlertDialog.Builder(activity)
                .setTitle("提示")
                .setMessage("当前不是WiFi网络，继续下载将消耗流量，是否继续？")
                .setCancelable(false)
                .setPositiveButton("继续下载", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The button is looked up before dismiss so the View-based listener
                        // receives the actual button that was pressed.
                        View button = ((AlertDialog) dialog).getButton(which);
                        dialog.dismiss();
                        // A null listener is allowed; the dialog still closes.
                        if (onContinue != null) onContinue.onClick(button);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        View button = ((AlertDialog) dialog).getButton(which);
                        dialog.dismiss();
                        if (onCancel != null) onCancel.onClick(button);
                    }
                })
                .show();
    }
}
