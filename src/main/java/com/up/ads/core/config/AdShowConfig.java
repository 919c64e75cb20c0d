package com.up.ads.core.config;

/**
 * When a placement may show: not before timeThreshold ms after SDK init; strategyName picks the
 * unit order ("weight", a network name to prefer, or the listed order).
 */
public class AdShowConfig {
    public long timeThreshold;
    public String strategyName;

    public long getTimeThreshold() {
        return timeThreshold;
    }

    public String getStrategyName() {
        return strategyName;
    }
}
