/*
 * Answers two kinds of question for the channel layer: which analytics backends are on the
 * classpath, and what network the device is on. The backend checks probe classes by name with
 * Class.forName and keep the results in static fields; analysisSdkExists caches a true answer,
 * while the old and new checks run again on every call. The network helpers read
 * ConnectivityManager and reduce the connection to one of the TYPE_ constants, which
 * getNetworkSubTypeName turns into a short label.
 */
package com.up.channel;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.up.ads.uff3f.decode.CharsetConfig;

public class Util {
    /**
     * Codes returned by getNetworkSubType: -1 means neither Wi-Fi nor mobile is usable, 0 means a
     * mobile subtype not listed in its switch.
     */
    public static final int TYPE_NONE = -1;
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_2G = 2;
    public static final int TYPE_3G = 3;
    public static final int TYPE_4G = 4;
    /**
     * Extra subtype numbers checked alongside the TelephonyManager constants; both are counted as
     * 3G.
     */
    public static final int NETWORK_HUAWEI_TDS_HSDPA = 18;
    public static final int NETWORK_TD_SCDMA = 17;

    /**
     * Last probe results: oldExists and newExists are overwritten on each call, while sdkExists
     * only ever moves from false to true.
     */
    private static boolean oldExists;
    private static boolean newExists;
    private static boolean sdkExists;

    /**
     * Always true, so in every UpAnalysis method the AdCore branch runs whenever
     * analysisSdkExists() is false.
     */
    public static boolean analysisCoreSdkExists() {
        return true;
    }

    /**
     * Probes for the class named by CharsetConfig.NEW_ANALYSIS_CLASS on each call. Only
     * ClassNotFoundException counts as absent; other errors from loading or initializing the class
     * propagate.
     */
    public static boolean analysisNewExists() {
        try {
            Class.forName(CharsetConfig.NEW_ANALYSIS_CLASS);
            newExists = true;
        } catch (ClassNotFoundException e) {
            newExists = false;
        }
        return newExists;
    }

    /**
     * Same probe as analysisNewExists, for the class named by CharsetConfig.OLD_ANALYSIS_CLASS.
     */
    public static boolean analysisOldExists() {
        try {
            Class.forName(CharsetConfig.OLD_ANALYSIS_CLASS);
            oldExists = true;
        } catch (ClassNotFoundException e) {
            oldExists = false;
        }
        return oldExists;
    }

    public static boolean analysisSdkExists() {
        // A true result is cached for the process; a false one is recomputed each call. The ||
        // short-circuits, so the new class is not probed when the old one is found.
        if (!sdkExists) {
            sdkExists = analysisOldExists() || analysisNewExists();
        }
        return sdkExists;
    }

    /**
     * Any Throwable, such as a null context, yields null, which isNetworkAvailable treats as
     * offline.
     */
    public static NetworkInfo getActiveNetworkInfo(Context context) {
        NetworkInfo networkInfo = null;
        try {
            networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        } catch (Throwable throwable) {

        }
        return networkInfo;
    }

    /**
     * Wi-Fi is checked first: if it is connected or connecting, the result is TYPE_WIFI even when
     * mobile data is also up. Otherwise the mobile network must be available and connected or
     * connecting, and its subtype is bucketed; e.g. LTE gives TYPE_4G (4), which
     * getNetworkSubTypeName maps to "4G". Exceptions from the service lookup are not caught.
     */
    public static int getNetworkSubType(Context context) {
        int netType;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(CharsetConfig.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
            networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (networkInfo == null || !networkInfo.isAvailable() || !networkInfo.isConnectedOrConnecting()) {
                netType = Util.TYPE_NONE;
            } else {
                int networkType = networkInfo.getSubtype();
                switch (networkType) {
                    case TelephonyManager.NETWORK_TYPE_GPRS: // 1 2g
                    case TelephonyManager.NETWORK_TYPE_EDGE: // 2 2g
                    case TelephonyManager.NETWORK_TYPE_CDMA: // 4 2g
                    case TelephonyManager.NETWORK_TYPE_1xRTT: // 7 2g
                    case TelephonyManager.NETWORK_TYPE_IDEN: // 11 2g
                        netType = Util.TYPE_2G;
                        break;
                    case TelephonyManager.NETWORK_TYPE_UMTS: // 3 3g
                    case TelephonyManager.NETWORK_TYPE_EVDO_0: // 5 3g
                    case TelephonyManager.NETWORK_TYPE_EVDO_A: // 6 3g
                    case TelephonyManager.NETWORK_TYPE_HSDPA: // 8 3g
                    case TelephonyManager.NETWORK_TYPE_HSUPA: // 9 3g
                    case TelephonyManager.NETWORK_TYPE_HSPA: // 10 3g
                    case TelephonyManager.NETWORK_TYPE_EVDO_B: // 12 3g
                    case TelephonyManager.NETWORK_TYPE_EHRPD: // 14 3g
                    case TelephonyManager.NETWORK_TYPE_HSPAP: // 15 3g
                    case NETWORK_TD_SCDMA: // 17 3g
                    case NETWORK_HUAWEI_TDS_HSDPA: // 18 3g
                        netType = Util.TYPE_3G;
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE: // 13 4g
                        netType = Util.TYPE_4G;
                        break;
                    // 未知
                    case TelephonyManager.NETWORK_TYPE_GSM: // 16
                    case TelephonyManager.NETWORK_TYPE_UNKNOWN: // 0 未知
                    // Any subtype not listed above, including GSM, ends as TYPE_UNKNOWN.
                    default:
                        netType = Util.TYPE_UNKNOWN;
                        break;
                }
            }
        } else {
            netType = Util.TYPE_WIFI;
        }
        return netType;
    }

    public static String getNetworkSubTypeName(int networkType) {
        return getNetworkSubTypeName(networkType, "NA");
    }

    /**
     * defaultName is returned only for codes outside the six TYPE_ values, e.g. 7 gives
     * defaultName; TYPE_UNKNOWN maps to "NA" whatever the default is.
     */
    public static String getNetworkSubTypeName(int networkType, String defaultName) {
        String networkSubTypeName = defaultName;
        switch (networkType) {
            case TYPE_NONE:
                networkSubTypeName = "NONE";
                break;
            case TYPE_UNKNOWN:
                networkSubTypeName = "NA";
                break;
            case TYPE_2G:
                networkSubTypeName = "2G";
                break;
            case TYPE_3G:
                networkSubTypeName = "3G";
                break;
            case TYPE_4G:
                networkSubTypeName = "4G";
                break;
            case TYPE_WIFI:
                networkSubTypeName = "WIFI";
        }
        return networkSubTypeName;
    }

    public static String getNetworkSubTypeName(Context context) {
        return getNetworkSubTypeName(context, "NA");
    }

    /**
     * getNetworkSubType yields only the six TYPE_ codes, so the result here is always one of the
     * fixed labels.
     */
    public static String getNetworkSubTypeName(Context context, String defaultName) {
        int networkType = getNetworkSubType(context);
        return getNetworkSubTypeName(networkType, defaultName);
    }

    /**
     * Alias of getNetworkSubType; callers get the same TYPE_ codes.
     */
    public static int getNetworkType(Context context) {
        return getNetworkSubType(context);
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo activeNetwork = getActiveNetworkInfo(context);
        return isNetworkAvailable(activeNetwork);
    }

    /**
     * Requires isConnected, so a network that is still connecting counts as unavailable here even
     * though getNetworkSubType accepts it; a null NetworkInfo gives false.
     */
    public static boolean isNetworkAvailable(NetworkInfo activeNetwork) {
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
