package com.up.ads.net.config.debug;

/**
 * Log switches of net.HttpRequest: debug logs its steps, logRequests each request and reply code.
 */
public class NetConfig {
    public static boolean debug = false;
    public static boolean logRequests = false;
}
