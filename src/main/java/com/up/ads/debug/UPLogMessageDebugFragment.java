/*
 * Shows log lines on a debug screen. appendLog posts each message to the main thread, where it is
 * added to a shared buffer. Once the view exists, the whole buffer is shown and scrolled to the
 * end.
 */
package com.up.ads.debug;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * 调试页面的日志区域，每条日志一行，最新的在最下面。
 */
public class UPLogMessageDebugFragment extends Fragment {
    /**
     * Only touched on the main thread, so it needs no lock. It outlives the view and keeps every
     * line appended so far.
     */
    private final StringBuilder logText = new StringBuilder();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ScrollView scrollView;
    private TextView logView;

    public static UPLogMessageDebugFragment newInstance() {
        return new UPLogMessageDebugFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        scrollView = new ScrollView(getContext());
        logView = new TextView(getContext());
        logView.setText(logText);
        scrollView.addView(logView);
        return scrollView;
    }

    /**
     * 可在任意线程调用，界面在主线程更新。
     */
    public void appendLog(final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                logText.append(message).append('\n');
                // Before onCreateView there is no view, so the line stays in the buffer and
                // onCreateView shows it later.
                if (logView != null) {
                    logView.setText(logText);
                    scrollView.fullScroll(View.FOCUS_DOWN);
                }
            }
        });
    }
}
