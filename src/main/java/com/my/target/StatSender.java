/*
 * Requests each stat URL with a plain GET on one background thread named "StatSender", in list
 * order, and logs each response code or error. The caller gets nothing back.
 */
package com.my.target;

import android.content.Context;
import android.support.annotation.NonNull;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Requests the banner's stat pixels: one GET per URL, off the main thread.
 */
public class StatSender {
    public static void send(@NonNull List<String> stats, @NonNull Context context) {
        // The list is copied before the thread starts, so later changes to the caller's list don't
        // reach the loop.
        final List<String> urls = new ArrayList<>(stats);
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (String url : urls) {
                    HttpURLConnection connection = null;
                    try {
                        connection = (HttpURLConnection) new URL(url).openConnection();
                        connection.setConnectTimeout(10000);
                        connection.setReadTimeout(10000);
                        Logger.log("stat " + url + ": " + connection.getResponseCode());
                    } catch (Exception e) {
                        // A bad URL or network error is only logged, so one failure doesn't stop
                        // the remaining URLs.
                        Logger.log("stat " + url + " failed: " + e);
                    } finally {
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                }
            }
        }, "StatSender").start();
    }
}
