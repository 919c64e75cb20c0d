package com.up.ads;

import android.content.Context;

import com.up.ads.core.settings.AdSettings;
import com.up.ads.net.config.debug.NetConfig;
import com.up.ads.tool.utils.StringUtils;
import com.up.ads.uff3f.advertising.DeviceInfo;
import com.up.ads.uff3f.advertising.EventReporter;
import com.up.ads.uff3f.decode.CharsetConfig;
import com.up.channel.ChannelConfig;
import com.up.channel.UpAnalysis;

/**
 * Base state of the SDK: the application context, the zone, the debug switch and whether events
 * are reported. init writes the app's common params (app id = package name, app key = its MD5,
 * channel) and starts the analytics with the app id and key.
 */
public class UpBaseSdk {
    private static Context sContext;
    private static boolean sIsForeign = true;

    public static void setDebuggable(boolean debuggable) {
        AdSettings.Debug.enabled = debuggable;
        NetConfig.debug = debuggable;
        UpAnalysis.enableDebugMode(debuggable);
    }

    public static void init(Context context, boolean isIpForeign) {
        sContext = context.getApplicationContext();
        sIsForeign = isIpForeign;
        String appId = putAppParams(sContext);
        UpAnalysis.init(sContext, appId, StringUtils.getMd5Value(appId));
    }

    /**
     * Writes the app id, app key and channel into the common params; also before init, for the
     * consent report. Returns the app id.
     */
    public static String putAppParams(Context context) {
        String appId = DeviceInfo.getAppId(context);
        EventReporter.putCommonParam(CharsetConfig.KEY_APP_ID, appId);
        EventReporter.putCommonParam(CharsetConfig.KEY_APP_KEY, StringUtils.getMd5Value(appId));
        EventReporter.putCommonParam(CharsetConfig.KEY_CHANNEL, ChannelConfig.channel);
        return appId;
    }

    public static boolean baseFlavorIsForeign() {
        return sIsForeign;
    }

    public static Context getContext() {
        return sContext;
    }

    /**
     * Events go to the backend once the SDK is inited.
     */
    public static boolean isOpenReporting() {
        return sContext != null;
    }
}
