/*
 * Fetches remote settings over the network and applies them locally: a validation config is parsed
 * into stored flags and an extension string, and an EU-user check is answered through a
 * caller-supplied callback. When the device is offline, both requests are skipped. Settings are
 * saved with ConfigStore under CharsetConfig keys, and these saved values feed later calls. The EU
 * check tells its callback something on every path it takes, whether offline, failed or
 * unparseable, while the validation check simply leaves the stored settings as they were when
 * anything goes wrong.
 */
package com.up.ads.abtest;

import android.content.Context;

import com.up.ads.UPAdsSdk;
import com.up.ads.abtest.callback.Callback;
import com.up.ads.strings.AdKeys;
import com.up.ads.tool.AdLog;
import com.up.ads.uff3f.advertising.ConfigStore;
import com.up.ads.uff3f.advertising.EventReporter;
import com.up.ads.uff3f.decode.CharsetConfig;
import com.up.channel.Util;

import org.json.JSONObject;

public class SdkInitializer {

    /**
     * Does nothing while offline. The request result is handled asynchronously, so the stored
     * settings change only after the response arrives, not when this method returns.
     */
    public static void checkValidation(final Context context) {

        if (Util.isNetworkAvailable(context)) {
            HttpRequest.getValidationConfig(new Callback<String>() {
                public void handleResult(String result) {
                    try {
                        // Each key is read with a method that throws when it is missing, and the
                        // whole body is inside one catch. A missing key therefore stops the
                        // remaining steps, and values stored before it are kept.
                        JSONObject object = new JSONObject(result);
                        int needValidated = object.getInt("need_validated");

                        // Only the exact value 1 turns the flag on. For example, need_validated 2
                        // stores false, just as 0 does.
                        boolean needVal = needValidated == 1;
                        ConfigStore.setBoolean(context, CharsetConfig.validatedKey, needVal);

                        int deviceInfo = object.getInt("device_info");
                        boolean info = deviceInfo == 1;
                        // The identity is reset before the false flag is stored, each time the
                        // server reports device_info other than 1.
                        if (!info) {
                           EventReporter.resetIdentity();
                        }
                        ConfigStore.setBoolean(context, CharsetConfig.deviceInfoKey, info);

                        String ext = object.getString(AdKeys.extraKey);
                        ConfigStore.setString(context, CharsetConfig.validationExtKey, ext);

                        // A stored status of 0 is treated as having nothing to report, so the
                        // mismatch check below ignores it.
                        int tcfState = ConfigStore.getInt(context, CharsetConfig.statusKey);

                        int state = object.getInt("m_status");
                        // report the locally stored status when the server has a different one
                        if (tcfState != state && tcfState != 0) {
                            reportStatus(context, tcfState);
                        }
                    } catch (Throwable e) {
                    }
                }

                @Override
                public void onSuccess(String result) {
                    handleResult(result);
                }

                @Override
                public void onFailed(Exception e) {

                }
            });
        }
    }

    public static void reportStatus(final Context context, int tcfState) {
        // Status 0 is never sent. Offline calls are dropped rather than queued.
        if (Util.isNetworkAvailable(context) && tcfState != 0) {
            HttpRequest.saveGdprConfig(tcfState);
        }
    }

    /**
     * The callback gets true only when the response parses and is_eu equals 1. Being offline, a
     * failed request, bad JSON or a missing key all report false. The callback may be null, and
     * every call to it is guarded.
     */
    public static void checkEuropeanUnionUser(final Context context, final UPAdsSdk.UPEuropeanUnionUserCheckCallBack europeanUnionUserCallBack) {
        if (Util.isNetworkAvailable(context)) {
            HttpRequest.getSdkConfig(new Callback<String>() {
                public void handleResult(String result) {
                    try {
                        AdLog.log("==> xxx, checkIsEuropeanUnionUser:" + result);
                        JSONObject object = new JSONObject(result);
                        int isEu = object.getInt("is_eu");
                        if (europeanUnionUserCallBack != null) {
                            europeanUnionUserCallBack.isEuropeanUnionUser(isEu == 1);
                        }
                    } catch (Throwable e) {
                        if (europeanUnionUserCallBack != null) {
                            europeanUnionUserCallBack.isEuropeanUnionUser(false);
                        }
                    }
                }

                @Override
                public void onSuccess(String result) {
                    handleResult(result);
                }

                @Override
                public void onFailed(Exception e) {
                    if (europeanUnionUserCallBack != null) {
                        europeanUnionUserCallBack.isEuropeanUnionUser(false);
                    }
                }
            });
        } else {
            if (europeanUnionUserCallBack != null) {
                europeanUnionUserCallBack.isEuropeanUnionUser(false);
            }
        }
    }

}
