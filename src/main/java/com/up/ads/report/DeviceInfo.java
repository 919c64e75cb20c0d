/*
 * Package-private holder of device and app strings; every field is a String and nothing here fills
 * or checks them.
 */
package com.up.ads.report;

/**
 * 上报批次中的设备信息（basic_id）
 */
class DeviceInfo {
    String packageName;
    String androidId;
    String openId;
    String deviceId;
    String staToken;
    String extra1;
    String extra2;
    String os;
    String brand;
    String model;
    String sysVersion;
    String versionName;
    String sdkVersion;
    String display;
}
