package com.up.ads.sampling;

import com.up.ads.UPAdsSdk;
import com.up.ads.uff3f.advertising.EventReporter;

import java.util.HashMap;

/**
 * Reports a click session (who was clicked, in which request) for attribution; one raised before
 * the SDK is initialised waits in EventStore.
 */
public class SessionManager {
    static final String EVENT_SESSION = "_NEW_CLICK_SESSION";
    private static final SessionManager instance = new SessionManager();

    public static SessionManager getInstance() {
        return instance;
    }

    public void addSession(String source, String requestId, String unitInfo) {
        HashMap<String, String> params = new HashMap<>();
        params.put("source", source == null ? "" : source);
        params.put("request_id", requestId == null ? "" : requestId);
        params.put("unit", unitInfo == null ? "" : unitInfo);
        params.put("time", String.valueOf(System.currentTimeMillis()));
        if (UPAdsSdk.isInited()) {
            EventReporter.getInstance().setEventName(EVENT_SESSION).addHashParams(params).send();
        } else {
            EventStore.store(EVENT_SESSION, params);
        }
    }
}
