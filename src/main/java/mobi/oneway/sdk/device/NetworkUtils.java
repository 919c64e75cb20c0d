/*
 * Labels the current connection for reporting, reading the active NetworkInfo from
 * ConnectivityManager through the app context. getActiveNetworkInfo returns null on any failure,
 * which getNetworkType reports as "Error". Otherwise the result is "NoNetwork", "WIFI", a
 * generation label for mobile links, or the platform type name.
 */
package mobi.oneway.sdk.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import mobi.oneway.sdk.core.AppContext;

public class NetworkUtils {
    public static String getNetworkType() {
        NetworkInfo netInfo = getActiveNetworkInfo();
        if (netInfo == null) {
            return "Error";
        }
        if (!netInfo.isConnected()) {
            return "NoNetwork";
        }
        if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        } else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            String subName = netInfo.getSubtypeName();
            // Known mobile subtypes map to 2G, 3G or 4G, with IWLAN grouped with LTE.
            switch (netInfo.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_GSM:
                    return "2G";
                case TelephonyManager.NETWORK_TYPE_LTE:
                case TelephonyManager.NETWORK_TYPE_IWLAN: {
                    return "4G";
                }
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                    return "3G";
            }
            // An unlisted subtype falls back to its name: "WCDMA" still gives 3G, any other name
            // is returned as is, and a null name gives "Unknown".
            if (StringUtils2.equalsAny(subName, "TD-SCDMA", "WCDMA", "CDMA2000")) {
                return "3G";
            }
            return subName != null ? subName : "Unknown";
        }
        // Other connection types, for example Ethernet, return the platform's type name.
        return netInfo.getTypeName();
    }

    public static NetworkInfo getActiveNetworkInfo() {
        NetworkInfo netInfo = null;
        try {
            ConnectivityManager cm = PackageUtils.getSystemService(AppContext.getContext(), Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                netInfo = cm.getActiveNetworkInfo();
            }
        } catch (Throwable e) {
            Logger.warn("Failed to get ActiveNetworkInfo, may be no permission.");
        }
        return netInfo;
    }
}
