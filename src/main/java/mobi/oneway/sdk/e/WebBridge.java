/*
 * Receives calls from a web page's JavaScript and applies them to PlacementManager.
 * handleInvocation parses a JSON array whose first element names the action and dispatches on that
 * name. handleCallback sets a placement's state and, when error text is given, reports
 * INITIALIZE_FAILED to that placement's monitor on the main thread.
 */
package mobi.oneway.sdk.e;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import org.json.JSONArray;
import org.json.JSONException;

import mobi.oneway.sdk.OnewaySdkError;
import mobi.oneway.sdk.base.AdMonitor;
import mobi.oneway.sdk.core.PlacementManager;
import mobi.oneway.sdk.device.Logger;
import mobi.oneway.sdk.device.ThreadUtils;

/**
 * Web app 的 JS 桥：把调用和回调转给 PlacementManager
 */
public class WebBridge {

    /**
     * @param invocation JSON 数组 [方法名, 参数...]，如 ["setPlacementState","id","READY"]
     */
    @JavascriptInterface
    public void handleInvocation(String invocation) {
        try {
            // Malformed JSON, or a missing or wrongly typed element, ends in the JSONException
            // handler and is only logged.
            JSONArray call = new JSONArray(invocation);
            String method = call.getString(0);
            if ("mapPlacementId".equals(method)) {
                PlacementManager.mapPlacementId(call.getInt(1), call.getString(2));
            } else if ("setPlacementState".equals(method)) {
                PlacementManager.setPlacementState(call.getString(1), call.getString(2));
            } else if ("reportSdkError".equals(method)) {
                // optString gives empty text when the message element is missing.
                PlacementManager.reportSdkError(OnewaySdkError.valueOf(call.getString(1)), call.optString(2));
            } else {
                // Unrecognised method names are logged and otherwise ignored.
                Logger.errorObjects("unknown invocation: ", method);
            }
        } catch (JSONException e) {
            Logger.error("handle invocation fail: " + invocation, e);
        }
    }

    /**
     * 广告位加载结果：设置状态，有错误信息时通知该广告位的 monitor
     */
    @JavascriptInterface
    public void handleCallback(String placementId, String state, String error) {
        PlacementManager.setPlacementState(placementId, state);
        if (!TextUtils.isEmpty(error)) {
            final AdMonitor monitor = PlacementManager.getMonitorByPlacementId(placementId);
            if (monitor != null) {
                // JavaScript interface methods run off the main thread, so the monitor call is
                // posted to the main thread.
                ThreadUtils.post(new Runnable() {
                    @Override
                    public void run() {
                        monitor.onSdkError(OnewaySdkError.INITIALIZE_FAILED, error);
                    }
                });
            }
        }
    }
}
