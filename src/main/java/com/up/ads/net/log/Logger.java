/*
 * Passes net-layer messages on to AdLog.log unchanged.
 */
package com.up.ads.net.log;

import com.up.ads.tool.AdLog;

public class Logger {
    public static void log(String msg) {
        AdLog.log(msg);
    }
}
