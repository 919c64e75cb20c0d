/*
 * Builds the device and app description attached to every report batch, and refreshes its
 * identifier fields while the worker waits for ids. The worker calls collectInfo once and then
 * refreshInfo repeatedly on the same object, so the ids update in place. Both methods read the SDK
 * context.
 */
package com.up.ads.report;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.up.ads.UPAdsSdk;
import com.up.ads.uff3f.decode.CharsetConfig;
import com.up.channel.UpAnalysis;

class DeviceInfoCollector {

    static DeviceInfo collectInfo() {
        Context ctx = UPAdsSdk.getContext();
        DeviceInfo info = null;

        // Without an SDK context the result is null, and the worker keeps polling.
        if (ctx != null) {
            // The object is created before any field is filled, so an exception partway through
            // returns a partly filled object instead of null.
            try {
                info = new DeviceInfo();
                info.packageName = com.up.ads.uff3f.advertising.DeviceInfo.getPackageName(ctx);
                info.androidId = com.up.ads.uff3f.advertising.DeviceInfo.getAndroidId(ctx);
                info.openId = UpAnalysis.getOpenId(ctx);
                info.deviceId = com.up.ads.uff3f.advertising.DeviceInfo.getDeviceId(ctx);

                info.staToken = UpAnalysis.getUserId(ctx);
                info.extra1 = "";
                info.extra2 = "";

                info.os = CharsetConfig.osName;
                info.brand = com.up.ads.uff3f.advertising.DeviceInfo.getBrand();
                info.model = com.up.ads.uff3f.advertising.DeviceInfo.getModel();
                info.sysVersion = com.up.ads.uff3f.advertising.DeviceInfo.getSysVersion();
                info.versionName = com.up.ads.uff3f.advertising.DeviceInfo.getVersionName(ctx);
                info.sdkVersion = "3007.1";
                info.display = Build.DISPLAY;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return info;
    }

    // refreshes the ids and tells whether at least one of them is known
    static boolean refreshInfo(DeviceInfo info) {
        if (info != null) {
            Context ctx = UPAdsSdk.getContext();

            // Exceptions are swallowed. Fields set before the failing call keep their new values,
            // and the rest keep their previous ones.
            try {
                info.androidId = com.up.ads.uff3f.advertising.DeviceInfo.getAndroidId(ctx);
                info.deviceId = com.up.ads.uff3f.advertising.DeviceInfo.getDeviceId(ctx);
                info.staToken = UpAnalysis.getUserId(ctx);
                info.openId = UpAnalysis.getOpenId(ctx);
            } catch (Exception ex) {
            }

            // openId is refreshed but not counted. Only deviceId, staToken and androidId decide
            // the result, and each is tested with isEmpty, so null and "" both count as unknown.
            if (!TextUtils.isEmpty(info.deviceId) || !TextUtils.isEmpty(info.staToken) || !TextUtils.isEmpty(info.androidId)) {
                return true;
            }
        }

        return false;
    }
}
