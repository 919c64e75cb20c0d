/*
 * Fetches the placement configuration over HTTP on a background thread, then on the main thread
 * picks the first entry in its placements array whose type code maps to this task's placement
 * type. A match records its id against the type code, stores its state string with the placement
 * manager, and returns. A non-200 response, an I/O error, malformed JSON or no matching entry
 * instead logs a message and reports an initialization error to the monitor registered for the
 * type, if there is one. An instance can run only once, as AsyncTask allows a single execute per
 * instance.
 */
package mobi.oneway.sdk.engine;

import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import mobi.oneway.sdk.OnewaySdkError;
import mobi.oneway.sdk.base.AdMonitor;
import mobi.oneway.sdk.core.CacheManager;
import mobi.oneway.sdk.core.PlacementManager;
import mobi.oneway.sdk.device.CloseUtils;
import mobi.oneway.sdk.device.Logger;
import mobi.oneway.sdk.device.StringUtils2;
import mobi.oneway.sdk.model.PlacementType;

/**
 * 从配置服务器加载一个广告位：记录广告位 id 和状态，失败时通知该类型的 monitor
 */
public class PlacementLoadTask extends AsyncTask<Void, Void, String> {
    private final PlacementType placementType;

    public PlacementLoadTask(PlacementType placementType) {
        this.placementType = placementType;
    }

    public void start(Void... params) {
        execute(params);
    }

    @Override
    protected String doInBackground(Void... params) {
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            // The environment string from the cache manager is used as the request URL as it
            // stands, and the connect and read timeouts are each 15000 ms.
            conn = (HttpURLConnection) new URL(CacheManager.getEnvironment()).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            // Any status other than 200 yields null, which onPostExecute turns into the generic
            // failure message.
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                Logger.errorObjects("load placement config fail, code: ", code);
                return null;
            }
            in = conn.getInputStream();
            return StringUtils2.readText(in);
        } catch (IOException e) {
            Logger.error("load placement config fail", e);
            return null;
        } finally {
            // Runs on every path, including the early null returns, so the stream and connection
            // are released whether or not the read succeeded.
            CloseUtils.closeQuietly(in);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String config) {
        // This generic text stays when config is null. It becomes a no-match message when no entry
        // has this type, or the exception text when parsing fails.
        String message = "load placement config fail";
        if (config != null) {
            try {
                JSONArray placements = new JSONObject(config).getJSONArray("placements");
                for (int i = 0; i < placements.length(); i++) {
                    JSONObject placement = placements.getJSONObject(i);
                    int type = placement.getInt("type");
                    // Codes not in the enum map to unknown. A task built with unknown therefore
                    // matches any entry with an unlisted code, such as 7.
                    if (PlacementType.fromInt(type) == placementType) {
                        String placementId = placement.getString("id");
                        // Only the first matching entry is used, because of the return; a later
                        // entry of the same type is ignored.
                        PlacementManager.mapPlacementId(type, placementId);
                        PlacementManager.setPlacementState(placementId, placement.getString("state"));
                        return;
                    }
                }
                message = StringUtils2.concat("no placement for ", placementType);
            } catch (JSONException e) {
                message = e.toString();
            }
        }
        Logger.errorObjects(message);
        // The error is still logged when no monitor is registered; only the callback is skipped.
        AdMonitor monitor = PlacementManager.getMonitor(placementType);
        if (monitor != null) {
            monitor.onSdkError(OnewaySdkError.INITIALIZE_FAILED, message);
        }
    }
}
