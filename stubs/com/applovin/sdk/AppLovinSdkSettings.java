/*
 * Stand-in for AppLovin's SDK settings (com.applovin.sdk.AppLovinSdkSettings); the SDK passes the
 * defaults and sets none.
 */
package com.applovin.sdk;

public class AppLovinSdkSettings {
}
