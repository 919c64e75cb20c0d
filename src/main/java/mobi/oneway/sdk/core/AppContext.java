/*
 * Holds process-wide static state the SDK reads back later: the application Context, the SDK key
 * and a weak reference to the current Activity, each set through its setter and read through its
 * getter. isDebuggable first reads the package's debuggable manifest flag. If that package lookup
 * throws NameNotFoundException, it falls back to testing whether any signing certificate's subject
 * equals the Android debug certificate principal. getPackageName dereferences the stored context,
 * so setContext must have been called before it.
 */
package mobi.oneway.sdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

import mobi.oneway.sdk.device.Logger;
import mobi.oneway.sdk.device.PackageUtils;

public class AppContext {
    private static final X500Principal debugCertPrincipal =
            new X500Principal("CN=Android Debug,O=Android,C=US");
    private static Context context;
    private static String sdkKey;
    /**
     * Weak so the SDK does not keep a finished Activity reachable; getActivity can return null
     * once it is collected.
     */
    private static WeakReference<Activity> activityRef;

    public static Activity getActivity() {
        // Null both when setActivity was never called and when the referenced Activity has been
        // garbage collected.
        return activityRef == null ? null : activityRef.get();
    }

    public static void setActivity(Activity activity) {
        AppContext.activityRef = new WeakReference<>(activity);
    }

    public static void setContext(Context context) {
        AppContext.context = context;
    }

    public static void setSdkKey(String sdkKey) {
        AppContext.sdkKey = sdkKey;
    }

    public static Context getContext() {
        return context;
    }

    public static String getSdkKey() {
        return sdkKey;
    }

    public static String getPackageName() {
        // Throws NullPointerException if setContext has not run yet, unlike isDebuggable, which
        // checks the context for null.
        return context.getPackageName();
    }

    public static String getSdkVersion() {
        return CacheManager.getSdkVersionName();
    }

    public static boolean isDebuggable() {
        Context context = getContext();
        if (context != null) {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();

            try {
                // Masks the manifest flags with FLAG_DEBUGGABLE; any nonzero result means the app
                // is marked debuggable.
                return (packageManager.getApplicationInfo(packageName, 0).flags &= ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            } catch (PackageManager.NameNotFoundException e) {
                Logger.error("get package name fail", e);
                // Fall back to checking whether the app is signed with the Android debug certificate
                try {
                    Signature[] signArray = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
                    int len = signArray.length;

                    boolean isDebug;
                    int i = 0;
                    // Returns true at the first certificate whose subject equals the debug
                    // principal; if none match, control leaves the try and reaches the final
                    // return false.
                    while (i < len) {
                        Signature signature = signArray[i];
                        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                        ByteArrayInputStream bais = new ByteArrayInputStream(signature.toByteArray());
                        X509Certificate cert = (X509Certificate) certificateFactory.generateCertificate(bais);
                        isDebug = cert.getSubjectX500Principal().equals(debugCertPrincipal);
                        if (isDebug) {
                            return isDebug;
                        }

                        ++i;
                    }
                } catch (PackageManager.NameNotFoundException | CertificateException ex) {
                    ex.printStackTrace();
                }
            }
        }

        // Reached when no context is set, the fallback lookup or certificate parsing fails, or no
        // signer is the debug certificate.
        return false;
    }
}
