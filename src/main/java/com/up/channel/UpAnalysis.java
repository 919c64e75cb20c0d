/*
 * Routes analytics calls from the channel layer to whichever analytics backend is on the
 * classpath. Each public method first asks Util.analysisSdkExists(); when it is true the call goes
 * to OldAnalysis and/or NewAnalysis, each behind its own class check, and otherwise to AdCore. The
 * only shared state is the static initialized flag, which init sets once so that later init calls
 * change nothing. Getters catch any Throwable instead of propagating it, while the event and
 * setter methods let backend exceptions reach the caller.
 */
package com.up.channel;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.up.ads.uff3f.decode.CharsetConfig;
import com.up.ads.tool.AdLog;
import com.up.ads.tool.analysis.AdCore;
import com.up.ads.tool.analysis.NewAnalysis;
import com.up.ads.tool.analysis.OldAnalysis;

import java.util.List;
import java.util.Map;

public class UpAnalysis {
    /**
     * Set only by init, after the backend init calls return without throwing, and never reset, so
     * the first init with a non-empty appId and appKey wins.
     */
    private static boolean initialized;

    public UpAnalysis() {
    }

    /**
     * On the SDK path this is the same onEvent call as log(Context, String), sent to both backends
     * when both classes exist; only on the AdCore path does it use AdCore.count instead of
     * AdCore.onEvent. No exception is caught here.
     */
    public static void count(Context context, final String event) {
        if (Util.analysisSdkExists()) {
            if (Util.analysisOldExists()) {
                OldAnalysis.onEvent(event);
            }
            if (Util.analysisNewExists()) {
                NewAnalysis.onEvent(event);
            }
        } else if (Util.analysisCoreSdkExists()) {
            AdCore.count(event);
        }
    }

    /**
     * Forwards the opt-out to every backend that is present; any Throwable is printed and
     * swallowed, so the caller never sees a failure.
     */
    public static void disableAccessPrivacyInformation() {
        try {
            if (Util.analysisSdkExists()) {
                if (Util.analysisOldExists()) {
                    OldAnalysis.disablePrivacyAccess();
                }
                if (Util.analysisNewExists()) {
                    NewAnalysis.disablePrivacyAccess();
                }
            } else if (Util.analysisCoreSdkExists()) {
                AdCore.disablePrivacyAccess();
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Only true is forwarded; passing false returns at once without calling any backend, so debug
     * mode cannot be switched off through this method.
     */
    public static void enableDebugMode(boolean enabled) {
        if (enabled) {
            try {
                if (Util.analysisSdkExists()) {
                    if (Util.analysisOldExists()) {
                        OldAnalysis.setDebugMode(true);
                    }
                    if (Util.analysisNewExists()) {
                        NewAnalysis.setDebugMode(true);
                    }
                } else if (Util.analysisCoreSdkExists()) {
                    AdCore.setDebugMode(true);
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    /**
     * When both old and new backends are present, both are queried and the NewAnalysis value
     * overwrites the OldAnalysis one. A null result becomes "". If a backend throws, the value
     * held so far is returned, e.g. the OldAnalysis id when only NewAnalysis.getAId fails.
     */
    public static String getAId(final Context context) {
        String aId = "";
        try {
            if (Util.analysisSdkExists()) {
                if (Util.analysisOldExists()) {
                    aId = OldAnalysis.getAId(context);
                }
                if (Util.analysisNewExists()) {
                    aId = NewAnalysis.getAId(context);
                }
            } else if (Util.analysisCoreSdkExists()) {
                aId = AdCore.getAId(context);
            }
            if (aId == null) {
                aId = "";
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return aId;
    }

    /**
     * Same resolution as getAId: NewAnalysis wins over OldAnalysis when both exist, and null is
     * mapped to "".
     */
    public static String getCustomerId() {
        String customerId = "";
        try {
            if (Util.analysisSdkExists()) {
                if (Util.analysisOldExists()) {
                    customerId = OldAnalysis.getCustomerId();
                }
                if (Util.analysisNewExists()) {
                    customerId = NewAnalysis.getCustomerId();
                }
            } else if (Util.analysisCoreSdkExists()) {
                customerId = AdCore.getCustomerId();
            }
            if (customerId == null) {
                customerId = "";
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return customerId;
    }

    /**
     * Same resolution as getAId, with null mapped to "" before returning.
     */
    public static String getDId(final Context context) {
        String dId = "";
        try {
            if (Util.analysisSdkExists()) {
                if (Util.analysisOldExists()) {
                    dId = OldAnalysis.getDId(context);
                }
                if (Util.analysisNewExists()) {
                    dId = NewAnalysis.getDId(context);
                }
            } else if (Util.analysisCoreSdkExists()) {
                dId = AdCore.getDId(context);
            }
            if (dId == null) {
                dId = "";
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return dId;
    }

    /**
     * Same precedence as getAId, but a null from a backend is returned unchanged rather than
     * mapped to "".
     */
    public static String getOpenId(final Context context) {
        String openId = "";
        try {
            if (Util.analysisSdkExists()) {
                if (Util.analysisOldExists()) {
                    openId = OldAnalysis.getOpenId(context);
                }
                if (Util.analysisNewExists()) {
                    openId = NewAnalysis.getOpenId(context);
                }
            } else if (Util.analysisCoreSdkExists()) {
                openId = AdCore.getOpenId(context);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return openId;
    }

    /**
     * Unlike the id getters above, this returns early, so OldAnalysis takes precedence when both
     * backends exist and NewAnalysis is never asked. Only the old backend receives the context.
     * Any Throwable yields "".
     */
    public static String getProductId(final Context context) {
        try {
            if (Util.analysisSdkExists()) {
                if (Util.analysisOldExists()) {
                    return OldAnalysis.getProductId(context);
                }
                if (Util.analysisNewExists()) {
                    return NewAnalysis.getProductId();
                }
            } else if (Util.analysisCoreSdkExists()) {
                return AdCore.getProductId();
            }
        } catch (Throwable throwable) {
            return "";
        }
        return "";
    }

    /**
     * Same early-return precedence as getProductId: OldAnalysis first, NewAnalysis only if the old
     * class is absent, AdCore otherwise; any failure gives "".
     */
    public static String getUserId() {
        try {
            if (Util.analysisSdkExists()) {
                if (Util.analysisOldExists()) {
                    return OldAnalysis.getUserId();
                }
                if (Util.analysisNewExists()) {
                    return NewAnalysis.getUserId();
                }
            } else if (Util.analysisCoreSdkExists()) {
                return AdCore.getUserId();
            }
        } catch (Throwable throwable) {
            return "";
        }
        return "";
    }

    /**
     * Delegates to the no-argument overload; the context is not passed on.
     */
    public static String getUserId(final Context context) {
        return getUserId();
    }

    public static void init(final Context context, final String appId, final String appKey) {
        // Backends receive the application context rather than the caller's, which may be a
        // short-lived Activity; a null context throws here.
        Context applicationContext = context.getApplicationContext();
        if (Util.analysisSdkExists()) {
            // An empty appId or appKey returns without setting initialized, so a later call with
            // real values can still initialize.
            if (UpAnalysis.initialized || TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
                return;
            }
            if (Util.analysisOldExists()) {
                OldAnalysis.init(applicationContext, appId, appKey);
            }
            if (Util.analysisNewExists()) {
                NewAnalysis.init(applicationContext, appId, appKey);
            }
            // Reached only if both init calls returned; if one throws, the exception propagates
            // and the flag stays false.
            UpAnalysis.initialized = true;
            Log.i(AdLog.TAG, CharsetConfig.SDK_INIT_PREFIX + UpAnalysis.initialized);
        } else if (Util.analysisCoreSdkExists()) {
            // The AdCore path logs before and after, so the second log shows false when the
            // credentials were empty.
            Log.i(AdLog.TAG, CharsetConfig.CORE_INIT_MESSAGE);
            if (!UpAnalysis.initialized && !TextUtils.isEmpty(appId) && !TextUtils.isEmpty(appKey)) {
                // Unlike the SDK path, AdCore also receives the channel from ChannelConfig.
                AdCore.init(applicationContext, appId, appKey, ChannelConfig.channel);
                UpAnalysis.initialized = true;
            }
            Log.i(AdLog.TAG, CharsetConfig.CORE_INIT_PREFIX + UpAnalysis.initialized);
        }
    }

    /**
     * Sends the event to both old and new backends when both exist; on the AdCore path it calls
     * onEvent, where count calls AdCore.count.
     */
    public static void log(final Context context, final String event) {
        if (Util.analysisSdkExists()) {
            if (Util.analysisOldExists()) {
                OldAnalysis.onEvent(event);
            }
            if (Util.analysisNewExists()) {
                NewAnalysis.onEvent(event);
            }
        } else if (Util.analysisCoreSdkExists()) {
            AdCore.onEvent(event);
        }
    }

    /**
     * The value string is passed unchanged to onEventValue of each present backend; exceptions
     * propagate.
     */
    public static void log(final Context context, final String event, final String value) {
        if (Util.analysisSdkExists()) {
            if (Util.analysisOldExists()) {
                OldAnalysis.onEventValue(event, value);
            }
            if (Util.analysisNewExists()) {
                NewAnalysis.onEventValue(event, value);
            }
        } else if (Util.analysisCoreSdkExists()) {
            AdCore.onEventValue(event, value);
        }
    }

    /**
     * The list of maps goes to onEventList of each present backend as given; exceptions propagate.
     */
    public static void log(final Context context, final String event, final List<Map<String, String>> value) {
        if (Util.analysisSdkExists()) {
            if (Util.analysisOldExists()) {
                OldAnalysis.onEventList(event, value);
            }
            if (Util.analysisNewExists()) {
                NewAnalysis.onEventList(event, value);
            }
        } else if (Util.analysisCoreSdkExists()) {
            AdCore.onEventList(event, value);
        }
    }

    /**
     * The map goes to onEventMap of each present backend as given; exceptions propagate.
     */
    public static void log(final Context context, final String event, final Map<String, String> value) {
        if (Util.analysisSdkExists()) {
            if (Util.analysisOldExists()) {
                OldAnalysis.onEventMap(event, value);
            }
            if (Util.analysisNewExists()) {
                NewAnalysis.onEventMap(event, value);
            }
        } else if (Util.analysisCoreSdkExists()) {
            AdCore.onEventMap(event, value);
        }
    }

    /**
     * Written to every present backend; getCustomerId reads NewAnalysis first when both exist.
     */
    public static void setCustomerId(final String id) {
        if (Util.analysisSdkExists()) {
            if (Util.analysisOldExists()) {
                OldAnalysis.setCustomerId(id);
            }
            if (Util.analysisNewExists()) {
                NewAnalysis.setCustomerId(id);
            }
        } else if (Util.analysisCoreSdkExists()) {
            AdCore.setCustomerId(id);
        }
    }
}
