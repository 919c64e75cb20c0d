/*
 * Builds and sends an error report. create names the report, the with methods set optional fields,
 * and send serialises them as JSON together with the app's package name. Once built, the body is
 * logged. It is POSTed only when the system property holds a non-empty URL, and then on a new
 * thread, so send returns at once and never reports the outcome to its caller.
 */
package com.my.target;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reports a banner error to the ad network: a JSON POST to the URL of the setting
 * (system property) "mytarget.errorUrl". With no such setting the report is only logged.
 */
public class ErrorReporter {
    public static final String URL_SETTING = "mytarget.errorUrl";
    @NonNull
    private final String name;
    @Nullable
    private String message;
    @Nullable
    private String url;
    @Nullable
    private String bannerId;

    private ErrorReporter(@NonNull String name) {
        this.name = name;
    }

    @NonNull
    public static ErrorReporter create(@NonNull String name) {
        return new ErrorReporter(name);
    }

    @NonNull
    public ErrorReporter withMessage(@Nullable String message) {
        this.message = message;
        return this;
    }

    @NonNull
    public ErrorReporter withUrl(@Nullable String url) {
        this.url = url;
        return this;
    }

    @NonNull
    public ErrorReporter withBannerId(@Nullable String bannerId) {
        this.bannerId = bannerId;
        return this;
    }

    public void send(@NonNull Context context) {
        final String body;
        try {
            // putOpt skips null values, so unset fields are left out of the JSON instead of
            // written as null. name and app use put and are always present.
            body = new JSONObject().put("name", name).putOpt("message", message).putOpt("url", url)
                    .putOpt("bannerId", bannerId).put("app", context.getPackageName()).toString();
        } catch (JSONException e) {
            Logger.log("cannot build error report: " + e);
            return;
        }
        // The property is read on every send, so changing it at run time takes effect on the next
        // report.
        final String address = System.getProperty(URL_SETTING);
        Logger.log("error report: " + body);
        if (address == null || address.isEmpty()) {
            return;
        }
        // The network request runs on its own thread because Android forbids network access on the
        // main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(address).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    // Connecting and reading each time out after 10 seconds.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.getBytes("UTF-8"));
                    }
                    // Reading the response code completes the request. Any status, including an
                    // error status, is only logged.
                    Logger.log("error report sent: " + connection.getResponseCode());
                } catch (Exception e) {
                    Logger.log("error report failed: " + e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }, "ErrorReporter").start();
    }
}
