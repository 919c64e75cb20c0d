package com.up.ads.core.config;

import java.util.HashMap;
import java.util.Map;

/**
 * Frequency limits of a placement: a minimum time between two shows and a daily cap.
 */
public class AdTimeStrategy {
    private static final long DAY = 24L * 60 * 60 * 1000;
    // placement key -> {last show, start of the counted day, shows that day}
    private static final Map<String, long[]> plays = new HashMap<>();

    public static synchronized boolean isAllowedByTime(PlacementConfig config) {
        long[] play = config == null ? null : plays.get(config.getKey());
        if (play == null) {
            return true;
        }
        long now = System.currentTimeMillis();
        if (now - play[0] < config.showInterval) {
            return false;
        }
        return config.dailyCap <= 0 || now - play[1] >= DAY || play[2] < config.dailyCap;
    }

    public static synchronized void recordPlay(PlacementConfig config) {
        if (config == null) {
            return;
        }
        long now = System.currentTimeMillis();
        long[] play = plays.get(config.getKey());
        if (play == null || now - play[1] >= DAY) {
            play = new long[]{now, now, 0};
            plays.put(config.getKey(), play);
        }
        play[0] = now;
        play[2]++;
    }
}
