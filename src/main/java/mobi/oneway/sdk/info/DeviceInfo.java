/*
 * Returns the network operator name from the telephony service, or null when that service cannot
 * be obtained.
 */
package mobi.oneway.sdk.info;

import android.content.Context;
import android.telephony.TelephonyManager;

import mobi.oneway.sdk.device.PackageUtils;

public class DeviceInfo {
    public static String getOperatorName() {
        TelephonyManager tm = PackageUtils.getAppSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? null : tm.getNetworkOperatorName();
    }
}
