/*
 * Wraps the SDK's backend calls as static methods; nearly all run their network work inside a
 * Runnable handed to TaskScheduler and report through a Callback. Most requests are built from the
 * shared EventReporter.commonParams and deviceParams maps, joined into a query string by UrlQuery,
 * usually encoded with UpDecode and sent with HttpClient. Replies are mostly a JSON object whose
 * KEY_RET_CODE must be 200, with KEY_DATA passed on. checkHostsReachable starts one raw thread per
 * host instead of using TaskScheduler, and getAbtConfig may start its own daemon thread before SDK
 * init, tracked in the static configThread.
 */
package com.up.ads.abtest;

import android.content.Context;
import android.text.TextUtils;

import com.sm.up.decode.UpDecode;
import com.up.ads.UPAdsSdk;
import com.up.ads.UpBaseSdk;
import com.up.ads.tool.http.HttpClient;
import com.up.ads.tool.http.UrlQuery;
import com.up.ads.tool.utils.StringUtils;
import com.up.ads.uff3f.advertising.DeviceInfo;
import com.up.ads.uff3f.advertising.EventReporter;
import com.up.ads.uff3f.advertising.TaskScheduler;
import com.up.ads.uff3f.decode.CharsetConfig;
import com.up.ads.abtest.callback.Callback;
import com.up.ads.core.config.AdConfigRegistry;
import com.up.ads.strings.AdKeys;
import com.up.ads.remote.RankInfo;
import com.up.channel.ChannelConfig;
import com.up.channel.UpAnalysis;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static members; each callback runs on the thread that executes the Runnable, not on the
 * caller's thread, so callers must hop to the UI thread themselves if needed.
 */
public class HttpRequest {
    /**
     * Holds the pre-init daemon started by getAbtConfig; while it is non-null, further pre-init
     * getAbtConfig calls start nothing and get no callback. Only that daemon sets it back to null,
     * on each of its exit paths.
     */
    private static Thread configThread;

    /**
     * Sends the user's GDPR status to the server and ignores the reply; there is no callback, and
     * failures are only logged.
     */
    public static void saveGdprConfig(int status) {
        TaskScheduler.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only the foreign flavor waits for the advertising id, so the request carries
                    // it when it shows up within the wait.
                    if (UpBaseSdk.baseFlavorIsForeign()) {
                        // 等待AID结果（最长2s）
                        long startTime = System.currentTimeMillis();
                        boolean noAId = TextUtils.isEmpty(EventReporter.commonParams.get(CharsetConfig.KEY_ADVERTISING_ID));
                        // Polls every 100 ms and stops as soon as the id is non-empty; if it never
                        // appears, the loop ends after about 2 s plus one last sleep, and the
                        // request goes out without it.
                        while (noAId && System.currentTimeMillis() - startTime < 2000) {
                            noAId = TextUtils.isEmpty(EventReporter.commonParams.get(CharsetConfig.KEY_ADVERTISING_ID));
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException ignored) {
                            }
                        }
                    }
                    // The URL is the GDPR api + SEP_HOST_1 + app id + PARAM_SEP + channel +
                    // SEP_HOST_2, followed by status as a decimal number.
                    String url = CountryCodeHelper.getGdprApi() + AdKeys.SEP_HOST_1
                            + EventReporter.commonParams.get(CharsetConfig.KEY_APP_ID) + CharsetConfig.PARAM_SEP
                            + EventReporter.commonParams.get(CharsetConfig.KEY_CHANNEL) + AdKeys.SEP_HOST_2 + status;
                    // The body is the query string of both shared maps, encoded by UpDecode before
                    // posting.
                    UrlQuery query = new UrlQuery()
                            .addParams(EventReporter.commonParams)
                            .addParams(EventReporter.deviceParams);

                    String urlParams = query.toString();

                    // The response is not read, so a server-side rejection is invisible here; only
                    // thrown errors reach the log below.
                    HttpClient.post(url, UpDecode.encodeTextForString(urlParams, null), null);
                } catch (Throwable e) {
                    EventReporter.getInstance().logError("HttpRequest saveGdprConfig: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Requests an auction result for one placement; the callback gets the reply's "ret" value as
     * text.
     */
    public static void callAuctionSdk(Context context, String reqId, String placementId, String type, Callback<String> callback) {
        TaskScheduler.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String userId = UpAnalysis.getUserId(context);
                    String appId = UpAnalysis.getProductId(context);
                    // If the user id is not ready yet, waits 500 ms once and reads it again; there
                    // is no further retry.
                    if (TextUtils.isEmpty(userId)) {
                        Thread.sleep(500);
                        userId = UpAnalysis.getUserId(context);
                    }
                    // A request is sent only with a non-empty user id; otherwise the Runnable ends
                    // here without calling the callback.
                    if (!TextUtils.isEmpty(userId)) {
                        // The base comes from the system property named by
                        // ChannelConfig.API_PROPERTY, with a built-in default; "/cb" is followed
                        // by user id, SDK version, app id, placement id and type, each preceded by
                        // its AdKeys separator constant.
                        String url = System.getProperty(ChannelConfig.API_PROPERTY, "https://b.adserver.example") + "/cb" + AdKeys.SEP_PATH_1 + userId + AdKeys.SEP_PATH_2 + CharsetConfig.SDK_VERSION + AdKeys.SEP_PATH_3 + appId + AdKeys.SEP_PATH_4 + placementId + AdKeys.SEP_PATH_5 + type;
                        // The request id is sent as the raw body, with no encoding and no content
                        // type given.
                        String body = HttpClient.postWithType(url, reqId, null, null);
                        if (!TextUtils.isEmpty(body)) {
                            JSONObject json = new JSONObject(body);
                            String result = null;
                            // getString is safe here because has() was checked first; a non-string
                            // value such as a number is returned as its text form.
                            if (json.has("ret")) {
                                result = json.getString("ret");
                                callback.onSuccess(result);
                            } else {
                                callback.onFailed(null);
                            }
                        } else {
                            callback.onFailed(null);
                        }
                    }
                } catch (Throwable e) {
                    // Catches parse errors, interrupts of the 500 ms sleep and errors thrown by
                    // the callback itself, so onFailed may follow an onSuccess that threw.
                    callback.onFailed(null);
                    EventReporter.getInstance().logError("HttpRequest callAuctionSdk: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Fetches the A/B test config for this device; the callback gets the raw reply text. Before
     * SDK init it runs on a single daemon thread that first waits for init; after init it runs on
     * TaskScheduler.
     */
    public static void getAbtConfig(final Context context, final String abtest, final boolean isForeign,
                                    final int partnerId, final String trackId, final String shreadId, final int cateId,
                                    final String[] idArray, final Callback<String> callback) {
        Runnable action = new Runnable() {
            @Override
            public void run() {
                // True only on the pre-init daemon; it decides whether this run must clear
                // configThread when it ends.
                boolean subThread = false;
                // This tells a run on the daemon thread started below, before SDK init, from a run
                // on TaskScheduler. The name must match the one set below character for
                // character, or the init wait and the configThread reset are skipped.
                if (Thread.currentThread().getName().equals("ABConfig-Get—Daemon")) {
                    // Waits up to 3 s for SDK init, checking every 50 ms, because the params below
                    // rely on the SDK being set up.
                    long startTime = System.currentTimeMillis();
                    boolean isInited = UPAdsSdk.isInited();
                    while (!isInited && System.currentTimeMillis() - startTime < 3000) {
                        isInited = UPAdsSdk.isInited();
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException ignored) {
                        }
                    }
                    // Clearing configThread here lets a later call start a fresh daemon instead of
                    // being dropped forever.
                    if (!isInited) {
                        configThread = null;
                        callback.onFailed(null);
                        return;
                    }
                    subThread = true;
                }
                // Any exception while gathering these values aborts the request before anything is
                // sent.
                HashMap<String, String> params = new HashMap<>();
                try {
                    params.put(AdKeys.KEY_PACKAGE, context.getPackageName());
                    params.put(AdKeys.KEY_SDK_VERSION, CharsetConfig.SDK_VERSION);
                    params.put(AdKeys.KEY_DEVICE_ID, DeviceInfo.getDeviceId(context));
                    params.put(AdKeys.KEY_DEVICE_MODEL, DeviceInfo.getModel(context));
                    params.put(AdKeys.KEY_AB_GROUP, abtest);
                    params.put(AdKeys.KEY_FOREIGN, isForeign ? "1" : "0");
                    // Numbers are turned to text by string concatenation, e.g. device type 2
                    // becomes "2".
                    params.put(AdKeys.KEY_DEVICE_TYPE, DeviceInfo.getDeviceType(context) + "");
                    params.put(AdKeys.KEY_LANGUAGE, DeviceInfo.getLanguage(context));
                    params.put(AdKeys.KEY_TIME_ZONE, DeviceInfo.getTimeZone());
                    params.put(AdKeys.KEY_NETWORK, DeviceInfo.getNetworkType(context));
                    params.put(AdKeys.KEY_PARTNER_ID, "" + partnerId);
                    params.put(AdKeys.KEY_TRACK_ID, trackId);
                    params.put(AdKeys.KEY_COUNTRY, DeviceInfo.getCountry(context));
                    params.put(AdKeys.KEY_OPEN_ID, UpAnalysis.getOpenId(context));
                    params.put(AdKeys.KEY_USER_ID, UpAnalysis.getUserId(context));
                } catch (Exception e) {
                    e.printStackTrace();
                    if (subThread) {
                        configThread = null;
                    }
                    callback.onFailed(null);
                    return;
                }
                try {
                    // Optional extras go into one JSON object sent as the KEY_JSON parameter; each
                    // is added only when present.
                    JSONObject json = new JSONObject();
                    if (!TextUtils.isEmpty(shreadId)) {
                        json.put(AdKeys.KEY_SOURCE, shreadId);
                    }
                    // Zero or negative category ids are left out; cateId 5 is sent as the string
                    // "5".
                    if (cateId > 0) {
                        json.put(AdKeys.KEY_TYPE_ID, "" + cateId);
                    }
                    // A null or empty array adds no KEY_ITEMS entry; items keep their order, e.g.
                    // {"a","b"} becomes ["a","b"].
                    if (idArray != null && idArray.length > 0) {
                        JSONArray array = new JSONArray();
                        for (String item : idArray) {
                            array.put(item);
                        }
                        json.put(AdKeys.KEY_ITEMS, array);
                    }
                    // Sent even when no extras were added, in which case the value is "{}".
                    params.put(AdKeys.KEY_JSON, json.toString());
                } catch (JSONException ignored) {
                }

                UrlQuery query = new UrlQuery().addParams(params);
                String urlParams = query.toString();

                // Unlike the other posts in this class, this query string is posted as is, without
                // UpDecode encoding, and the reply is passed on without parsing.
                String abBody = HttpClient.post(CountryCodeHelper.getConfigApi(), urlParams, null);

                // The try covers the callback itself, so an exception thrown inside onSuccess
                // lands in the catch and onFailed is then called as well.
                try {
                    if (!TextUtils.isEmpty(abBody)) {
                        callback.onSuccess(abBody);
                    } else {
                        callback.onFailed(null);
                    }
                } catch (Throwable e) {
                    callback.onFailed(new Exception(e));
                    HashMap<String, String> body = new HashMap<>();
                    if (!TextUtils.isEmpty(abBody)) {
                        int len = abBody.length();
                        // Logs at most the first 350 characters; a 1000-character reply logs
                        // characters 0 to 349 plus length "1000".
                        body.put(AdKeys.KEY_BODY_PREVIEW, abBody.substring(0, Math.min(len, 350)));
                        body.put(AdKeys.KEY_BODY_LENGTH, "" + len);
                    }
                    EventReporter.getInstance().addHashParams(body).logError("HttpRequest getAbtConfig: " + e.getMessage());
                } finally {
                    // Runs after a success or a failed callback alike, so the daemon always frees
                    // configThread once a request was made.
                    if (subThread) {
                        configThread = null;
                    }
                }
            }
        };


        // After init, every call gets its own task; before init, only one daemon may exist, and a
        // call made while it runs is dropped.
        if (UPAdsSdk.isInited()) {
            TaskScheduler.execute(action);
        } else if (configThread == null){
            // Re-checks under the class lock so two callers that both saw null cannot start two
            // daemons.
            synchronized (HttpRequest.class) {
                if (configThread != null) {
                    return;
                }
                configThread = new Thread(action);
                // A daemon thread does not keep the process alive, so a pending config fetch never
                // blocks shutdown.
                configThread.setDaemon(true);
                // This name is what the Runnable compares against to know it is on the pre-init
                // path.
                configThread.setName("ABConfig-Get—Daemon");
                configThread.start();
            }
        }
    }

    /**
     * Requests auction results for several ids at once; the callback gets the raw reply text.
     */
    public static void callAuction(Context context, ArrayList<String> ids, Callback<String> callback) {
        TaskScheduler.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String userId = UpAnalysis.getUserId(context);
                    String appId = UpAnalysis.getProductId(context);
                    // Same single 500 ms retry for the user id as in callAuctionSdk; an empty id
                    // means no request and no callback.
                    if (TextUtils.isEmpty(userId)) {
                        Thread.sleep(500);
                        userId = UpAnalysis.getUserId(context);
                    }
                    if (!TextUtils.isEmpty(userId)) {
                        // Built like the callAuctionSdk URL but with path "/auc" and no placement
                        // or type parts.
                        String url = System.getProperty(ChannelConfig.API_PROPERTY, "https://b.adserver.example") + "/auc" + AdKeys.SEP_PATH_6 + userId + AdKeys.SEP_PATH_2 + CharsetConfig.SDK_VERSION + AdKeys.SEP_PATH_3 + appId;
                        StringBuffer builder = new StringBuffer();
                        // Each id is prefixed with a comma, giving for example ",x,y" for ids x
                        // and y.
                        for (String item : ids) {
                            builder.append(",").append(item);
                        }
                        // replaceFirst swaps only the leading comma, so ",x,y" becomes "reqs=x,y";
                        // an empty list leaves the body empty, since there is no comma to replace.
                        String body = HttpClient.postWithType(url, builder.toString().replaceFirst(",", "reqs="), null, "application/x-www-form-urlencoded");
                        if (!TextUtils.isEmpty(body)) {
                            callback.onSuccess(body);
                        } else {
                            callback.onFailed(null);
                        }
                    }
                } catch (Throwable e) {
                    callback.onFailed(null);
                    EventReporter.getInstance().logError("HttpRequest callAuction: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Fetches the online config after the same advertising-id wait as saveGdprConfig; the callback
     * gets the KEY_DATA text of a 200 reply.
     */
    public static void checkOnlineConfig(Callback<String> callback) {
        TaskScheduler.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (UpBaseSdk.baseFlavorIsForeign()) {
                        // 等待AID结果（最长2s）
                        long startTime = System.currentTimeMillis();
                        boolean noAId = TextUtils.isEmpty(EventReporter.commonParams.get(CharsetConfig.KEY_ADVERTISING_ID));
                        while (noAId && System.currentTimeMillis() - startTime < 2000) {
                            noAId = TextUtils.isEmpty(EventReporter.commonParams.get(CharsetConfig.KEY_ADVERTISING_ID));
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException ignored) {
                            }
                        }
                    }
                    // Joins app id and channel with PARAM_SEP_2 after the base, not SEP_HOST_1 as
                    // the sibling URLs do.
                    String url = CountryCodeHelper.getOnlineApi() + CharsetConfig.PARAM_SEP_2
                            + EventReporter.commonParams.get(CharsetConfig.KEY_APP_ID) + CharsetConfig.PARAM_SEP
                            + EventReporter.commonParams.get(CharsetConfig.KEY_CHANNEL);

                    UrlQuery query = new UrlQuery()
                            .addParams(EventReporter.commonParams)
                            .addParams(EventReporter.deviceParams);

                    String urlParams = query.toString();

                    String response = HttpClient.post(url, UpDecode.encodeTextForString(urlParams, null), null);
                    // The reply is parsed as plain JSON with no UpDecode decoding; a missing
                    // KEY_RET_CODE reads as 0 and so falls through to onFailed(null).
                    if (!TextUtils.isEmpty(response)) {
                        JSONObject item = new JSONObject(response);
                        if (item.optInt(AdKeys.KEY_RET_CODE) == 200) {
                            String data = item.optString(AdKeys.KEY_DATA);
                            callback.onSuccess(data);
                            return;
                        }
                    }
                    callback.onFailed(null);
                } catch (Throwable e) {
                    callback.onFailed(new Exception(e));
                    EventReporter.getInstance().logError("HttpRequest checkOnlineConfig: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Fires a request to an ad callback URL; the response text is read and dropped, and errors are
     * only logged.
     */
    public static void sendAdCallbackUrl(String url) {
        TaskScheduler.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpClient.create()
                            .url(url)
                            .execute()
                            .body();
                } catch (Throwable e) {
                    EventReporter.getInstance().logError("HttpRequest sendAdCallbackUrl: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Sends an auction string to the bidding server; the callback gets KEY_DATA from the decoded
     * reply.
     */
    public static void newBiddingFromServer(String auction, String reqId, Callback<String> callback) {
        TaskScheduler.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Same host and app-id-plus-channel layout as the GDPR URL, but with no
                    // trailing status part.
                    String url = CountryCodeHelper.getBiddingApi() + AdKeys.SEP_HOST_1 +
                            EventReporter.commonParams.get(CharsetConfig.KEY_APP_ID) + CharsetConfig.PARAM_SEP +
                            EventReporter.commonParams.get(CharsetConfig.KEY_CHANNEL);

                    AdConfigRegistry adConfigRegistry = AdConfigRegistry.getInstance();
                    HashMap<String, String> params = new HashMap<>();
                    // Any exception while gathering values is swallowed, so the request still goes
                    // out with whatever entries were added before it.
                    try {
                        params.put(CharsetConfig.KEY_APP_NAME, EventReporter.deviceParams.get(CharsetConfig.KEY_APP_NAME));
                        params.put(AdKeys.KEY_BID_ID, EventReporter.deviceParams.get(AdKeys.KEY_BID_ID));
                        params.put(CharsetConfig.KEY_ADVERTISING_ID, EventReporter.commonParams.get(CharsetConfig.KEY_ADVERTISING_ID));
                        params.put(CharsetConfig.KEY_APP_KEY, EventReporter.commonParams.get(CharsetConfig.KEY_APP_KEY));
                        // Two app keys go out: one from EventReporter.commonParams under the
                        // CharsetConfig key, and one from AdConfigRegistry under the AdKeys key.
                        params.put(AdKeys.KEY_APP_KEY, adConfigRegistry.getAppKey());
                        params.put(AdKeys.KEY_APP_SECRET, adConfigRegistry.getAppSecret());
                        params.put(AdKeys.KEY_AUCTION, auction);
                        params.put(AdKeys.KEY_REQ_ID, reqId);
                    } catch (Exception ignored) {
                    }

                    UrlQuery query = new UrlQuery().addParams(params);
                    String urlParams = query.toString();

                    String response = HttpClient.post(url, UpDecode.encodeTextForString(urlParams, null), null);
                    if (!TextUtils.isEmpty(response)) {
                        // The reply is decoded with UpDecode before JSON parsing, the reverse of
                        // how the body was encoded.
                        String body = UpDecode.decodeTextForString(response, null);
                        if (!TextUtils.isEmpty(body)) {
                            JSONObject jsonObject = new JSONObject(body);
                            // Each failure path gets its own message, so a caller can tell an
                            // empty reply, an empty decoded body, a non-200 code and empty data
                            // apart.
                            if (jsonObject.optInt(AdKeys.KEY_RET_CODE) == 200) {
                                String data = jsonObject.optString(AdKeys.KEY_DATA);
                                if (!TextUtils.isEmpty(data)) {
                                    callback.onSuccess(data);
                                    return;
                                } else {
                                    callback.onFailed(new Exception("response data is empty"));
                                }
                            } else {
                                callback.onFailed(new Exception("response is not 200"));
                            }
                        } else {
                            callback.onFailed(new Exception("response body is empty"));
                        }
                    } else {
                        callback.onFailed(new Exception("response body is empty"));
                    }
                } catch (Throwable e) {
                    // This method does not log its errors; they reach the caller only through the
                    // message of the wrapped exception.
                    callback.onFailed(new Exception("HttpRequest newBiddingFromServer: " + e.getMessage()));
                }
            }
        });
    }

    /**
     * Probes every country-code host at once; the first host that answers decides the result, and
     * failure is reported only after six failed probes with no answer first.
     */
    public static void checkHostsReachable(final Callback<Boolean> callback) {
        // 任一请求成功即回调结果；失败满6次才回调失败
        Callback<Boolean> checker = new Callback<Boolean>() {
            // Both fields are read and written only inside synchronized methods of this one
            // checker, so the probe threads cannot race on them.
            int failCount = 0;
            boolean hasResults = false;

            // The first result wins; later answers, including ones that disagree, are ignored.
            // With hosts A, B, C, if A fails and B answers first with the false prefix, the
            // callback gets false and C's answer is dropped.
            public synchronized void complete(Boolean result) {
                if (!hasResults) {
                    hasResults = true;
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onSuccess(Boolean result) {
                complete(result);
            }

            // A failure after a result has no visible effect; the callback's onFailed runs at most
            // once, and only on the sixth failure if no answer came first.
            @Override
            public synchronized void onFailed(Exception e) {
                failCount++;
                if (failCount >= 6 && !hasResults) {
                    hasResults = true;
                    callback.onFailed(null);
                }
            }
        };

        // Each host gets its own new thread with 2 s connect and read timeouts, so a slow host
        // cannot hold up the others.
        for (String host : CountryCodeHelper.getCountryCodeUrls()) {
            Thread connectThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String result = HttpClient.create().url(host).connectTimeout(2000).readTimeout(2000).execute().body();
                        // An empty reply counts toward the failures rather than as an answer.
                        if (TextUtils.isEmpty(result)) {
                            checker.onFailed(null);
                        } else {
                            // The reply is lowercased before the prefix test, so the check ignores
                            // case; any other non-empty reply counts as reachable.
                            if (result.toLowerCase().startsWith(AdKeys.KEY_FALSE_PREFIX)) {
                                checker.onSuccess(false);
                            } else {
                                checker.onSuccess(true);
                            }
                        }
                    } catch (Throwable e) {
                        checker.onFailed(null);
                    }
                }
            });
            connectThread.start();
        }
    }

    /**
     * Fetches the SDK config with a GET; the callback gets KEY_DATA of a 200 reply.
     */
    public static void getSdkConfig(Callback<String> callback) {
        TaskScheduler.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String api = CountryCodeHelper.getSdkConfigApi();
                    // Stays null when a reply arrived but its code was not 200, so that case
                    // reaches onFailed(null), while an empty reply gets a message.
                    Exception error = null;
                    String body = HttpClient.get(api, null);
                    if (!TextUtils.isEmpty(body)) {
                        JSONObject target = new JSONObject(body);
                        if (target.optInt(AdKeys.KEY_RET_CODE) == 200) {
                            String data = target.optString(AdKeys.KEY_DATA);
                            callback.onSuccess(data);
                            return;
                        }
                    } else {
                        error = new Exception("response body is empty");
                    }
                    callback.onFailed(error);
                } catch (Throwable e) {
                    callback.onFailed(new Exception(e));
                }
            }
        });
    }

    /**
     * Fetches the GDPR config after the same advertising-id wait; the callback gets KEY_DATA of a
     * 200 reply.
     */
    public static void getGdprConfig(Callback<String> callback) {
        TaskScheduler.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (UpBaseSdk.baseFlavorIsForeign()) {
                        // 等待AID结果（最长2s）
                        long startTime = System.currentTimeMillis();
                        boolean noAId = TextUtils.isEmpty(EventReporter.commonParams.get(CharsetConfig.KEY_ADVERTISING_ID));
                        while (noAId && System.currentTimeMillis() - startTime < 2000) {
                            noAId = TextUtils.isEmpty(EventReporter.commonParams.get(CharsetConfig.KEY_ADVERTISING_ID));
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException ignored) {
                            }
                        }
                    }
                    String url = CountryCodeHelper.getGdprConfigApi() + AdKeys.SEP_HOST_1
                            + EventReporter.commonParams.get(CharsetConfig.KEY_APP_ID) + CharsetConfig.PARAM_SEP
                            + EventReporter.commonParams.get(CharsetConfig.KEY_CHANNEL);

                    UrlQuery query = new UrlQuery()
                            .addParams(EventReporter.commonParams)
                            .addParams(EventReporter.deviceParams);

                    String urlParams = query.toString();

                    String response = HttpClient.post(url, UpDecode.encodeTextForString(urlParams, null), null);
                    if (!TextUtils.isEmpty(response)) {
                        JSONObject item = new JSONObject(response);
                        // The reply is parsed as plain JSON without decoding; a non-200 code gives
                        // onFailed(null), while an empty reply gives an exception with a message.
                        if (item.optInt(AdKeys.KEY_RET_CODE) == 200) {
                            String data = item.optString(AdKeys.KEY_DATA);
                            callback.onSuccess(data);
                            return;
                        }
                        callback.onFailed(null);
                    } else {
                        callback.onFailed(new Exception("response body is empty"));
                    }
                } catch (Throwable e) {
                    callback.onFailed(new Exception(e));
                    EventReporter.getInstance().logError("HttpRequest getGdprConfig: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Fetches rank info from the ranks endpoint; the base host can be overridden by the same
     * system property the auction calls use.
     */
    public static void getRankConfig(Callback<RankInfo> callback) {
        TaskScheduler.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String msg = HttpClient.create().url(System.getProperty(ChannelConfig.API_PROPERTY, "https://ranks.rankserver.example") + "/ranks").execute().body();
                    if (!TextUtils.isEmpty(msg)) {
                        JSONObject target = new JSONObject(msg);
                        // Both keys must be present; a reply that has only one of them counts as a
                        // failure.
                        if (target.has(AdKeys.KEY_RANK_NAME) && target.has(AdKeys.KEY_RANK_URL)) {
                            RankInfo rankInfo = new RankInfo();
                            rankInfo.rankName = target.optString(AdKeys.KEY_RANK_NAME);
                            rankInfo.rankUrl = target.optString(AdKeys.KEY_RANK_URL);
                            callback.onSuccess(rankInfo);
                            return;
                        }
                    }
                    callback.onFailed(null);
                } catch (Throwable e) {
                    callback.onFailed(new Exception(e));
                    EventReporter.getInstance().logError("HttpRequest getRankConfig: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Fetches the online config, decodes the reply and stores it; the callback gets KEY_DATA of a
     * 200 reply.
     */
    public static void getOnlineConfig(Callback<String> callback) {
        TaskScheduler.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (UpBaseSdk.baseFlavorIsForeign()) {
                        // 等待AID结果（最长2s）
                        long startTime = System.currentTimeMillis();
                        boolean noAId = TextUtils.isEmpty(EventReporter.commonParams.get(CharsetConfig.KEY_ADVERTISING_ID));
                        while (noAId && System.currentTimeMillis() - startTime < 2000) {
                            noAId = TextUtils.isEmpty(EventReporter.commonParams.get(CharsetConfig.KEY_ADVERTISING_ID));
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException ignored) {
                            }
                        }
                    }
                    String url = CountryCodeHelper.getOnlineConfigApi() + AdKeys.SEP_HOST_1
                            + EventReporter.commonParams.get(CharsetConfig.KEY_APP_ID) + CharsetConfig.PARAM_SEP
                            + EventReporter.commonParams.get(CharsetConfig.KEY_CHANNEL);

                    UrlQuery query = new UrlQuery()
                            .addParams(EventReporter.commonParams)
                            .addParams(EventReporter.deviceParams);

                    String urlParams = query.toString();

                    String response = HttpClient.post(url, UpDecode.encodeTextForString(urlParams, null), null);
                    if (!TextUtils.isEmpty(response)) {
                        // Unlike checkOnlineConfig, this reply is UpDecode-decoded before parsing.
                        String body = UpDecode.decodeTextForString(response, null);
                        if (!TextUtils.isEmpty(body)) {
                            JSONObject item = new JSONObject(body);
                            if (item.optInt(AdKeys.KEY_RET_CODE) == 200) {
                                // Saves the reply as received, still encoded, and only after the
                                // code is known to be 200, so the file never holds a failed reply.
                                StringUtils.saveStringToFile(UPAdsSdk.getContext(), AdKeys.FILE_ONLINE_CONFIG, response);
                                String data = item.optString(AdKeys.KEY_DATA);
                                callback.onSuccess(data);
                                return;
                            }
                        }
                    }
                    callback.onFailed(null);
                } catch (Throwable e) {
                    callback.onFailed(new Exception(e));
                    EventReporter.getInstance().logError("HttpRequest getOnlineConfig: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Asks the backend which zone the device's IP is in; the callback gets true for foreign.
     */
    public static void requestIpLocation(final Callback<Boolean> callback) {
        // Unlike the calls that post the shared params, this is a plain GET with no advertising-id
        // wait.
        TaskScheduler.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String body = HttpClient.get(CountryCodeHelper.getIpZoneApi(), null);
                    if (!TextUtils.isEmpty(body)) {
                        JSONObject target = new JSONObject(body);
                        JSONObject data = target.optJSONObject(AdKeys.KEY_DATA);
                        if (target.optInt(AdKeys.KEY_RET_CODE) == 200 && data != null) {
                            // A missing "foreign" key defaults to 1 and so reports foreign; only
                            // an explicit value other than 1, such as 0, reports false.
                            callback.onSuccess(data.optInt("foreign", 1) == 1);
                            return;
                        }
                    }
                    // The failure message includes the raw reply; when the reply was null the
                    // message ends in "null".
                    callback.onFailed(new Exception("no ip zone in reply: " + body));
                } catch (Throwable e) {
                    callback.onFailed(new Exception(e));
                }
            }
        });
    }

    /**
     * Fetches the privacy validation config (need_validated, device_info, ext, m_status) of this
     * app and channel; the callback gets its "data" text.
     */
    public static void getValidationConfig(final Callback<String> callback) {
        // Posts the same encoded params as saveGdprConfig, but does not wait for the advertising
        // id first.
        TaskScheduler.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Same base and app-id-plus-channel layout as the saveGdprConfig URL, without
                    // the trailing status part.
                    String url = CountryCodeHelper.getGdprApi() + AdKeys.SEP_HOST_1
                            + EventReporter.commonParams.get(CharsetConfig.KEY_APP_ID) + CharsetConfig.PARAM_SEP
                            + EventReporter.commonParams.get(CharsetConfig.KEY_CHANNEL);
                    UrlQuery query = new UrlQuery()
                            .addParams(EventReporter.commonParams)
                            .addParams(EventReporter.deviceParams);
                    String response = HttpClient.post(url, UpDecode.encodeTextForString(query.toString(), null), null);
                    if (!TextUtils.isEmpty(response)) {
                        // The reply is parsed as plain JSON with no decoding; an empty reply or a
                        // code other than 200 both lead to the one failure message below.
                        JSONObject item = new JSONObject(response);
                        if (item.optInt(AdKeys.KEY_RET_CODE) == 200) {
                            callback.onSuccess(item.optString(AdKeys.KEY_DATA));
                            return;
                        }
                    }
                    callback.onFailed(new Exception("response is empty or not 200"));
                } catch (Throwable e) {
                    callback.onFailed(new Exception(e));
                }
            }
        });
    }
}
