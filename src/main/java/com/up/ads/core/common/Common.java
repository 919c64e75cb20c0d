package com.up.ads.core.common;

import com.up.channel.ChannelConfig;

/**
 * The SDK's app config as seen by the device helpers.
 */
public class Common {
    private static final Common instance = new Common();

    public static class Config {
        public String channel;
    }

    public static Common getInstance() {
        return instance;
    }

    public Config getConfig() {
        Config config = new Config();
        config.channel = ChannelConfig.channel;
        return config;
    }
}
