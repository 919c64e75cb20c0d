/*
 * Package-private data holder: five strings and a long time.
 */
package com.up.ads.report;

/**
 * 一条待上报的事件
 */
class EventRecord {
    String token;
    String name;
    String value;
    String extra;
    String extraData;
    long time;
}
