package com.up.ads.core.request;

import com.up.ads.adapter.BaseAdAdapter;
import com.up.ads.core.config.PlacementConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * One request per placement config: asking again for the same config gives the same request.
 */
public class AdRequestFactory {
    private static final Map<String, AdRequest2<BaseAdAdapter>> requests = new HashMap<>();

    /** null when there is no config. */
    public static synchronized AdRequest2<BaseAdAdapter> create(PlacementConfig config) {
        if (config == null) {
            return null;
        }
        AdRequest2<BaseAdAdapter> request = requests.get(config.getKey());
        if (request == null || request.getConfig() != config) {
            request = new AdRequest2<>(config);
            requests.put(config.getKey(), request);
        }
        return request;
    }
}
