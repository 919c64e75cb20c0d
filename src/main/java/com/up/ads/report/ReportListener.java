/*
 * Single-method interface, so a lambda can serve as the listener.
 */
package com.up.ads.report;

/**
 * 一批上报发送结束时的回调
 */
interface ReportListener {
    void onStateChanged(boolean attempted);
}
