/*
 * Forwards to AdLog.log, so messages are logged at debug level under AdLog.TAG.
 */
package com.up.ads.tool;

public class LogUtil {
    public static void log(String msg) {
        AdLog.log(msg);
    }
}
