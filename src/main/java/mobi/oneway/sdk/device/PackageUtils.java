/*
 * Queries the package manager for the app's version name, package name and label, the installed
 * package list, and whether a given package is installed. Several methods take the context from
 * AppContext, and each returns null, false or an empty list when the context is null.
 * getInstalledPackages builds one map per package, optionally hashing package names through
 * DigestUtils.
 */
package mobi.oneway.sdk.device;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.oneway.sdk.core.AppContext;

public class PackageUtils {
    @SuppressWarnings("unchecked")
    public static <T> T getSystemService(final Context context, final String serviceName) {

        // The cast is unchecked: T is inferred from the caller's assignment, so asking for the
        // wrong service type fails with ClassCastException at the caller, not here.
        return (T) (context == null ? null : context.getSystemService(serviceName));

    }

    /**
     * 获取系统service
     */
    public static <T> T getAppSystemService(String serviceName) {
        return getSystemService(AppContext.getContext(), serviceName);

    }

    public static String getAppVersionName() {
        Context context = AppContext.getContext();
        String versionName = null;
        if (context != null) {
            String pkgName = context.getPackageName();
            final PackageManager pm = context.getPackageManager();
            try {
                // Flags 0 asks for basic package info only; a missing package is logged and leaves
                // the result null.
                PackageInfo packInfo = pm.getPackageInfo(pkgName, 0);
                versionName = packInfo.versionName;
            } catch (final PackageManager.NameNotFoundException e) {
                Logger.error("get package info fail", e);
            }
        }
        return versionName;
    }

    /**
     * 获取包名
     */
    public static String getPackageName(final Context context) {
        return context == null ? null : context.getPackageName();
    }

    /**
     * 获取已安装包列表
     *
     * @param encode 是否对包名做摘要
     */
    public static List<Map<String, Object>> getInstalledPackages(
            final boolean encode) {
        final List<Map<String, Object>> packageList = new ArrayList<Map<String, Object>>();
        final PackageManager pm = getPackageManager();
        if (pm != null) {
            final List<PackageInfo> packs =
                    pm.getInstalledPackages(0);
            for (final PackageInfo pack : packs) {
                final Map<String, Object> entry = new HashMap<String, Object>();
                try {
                    // With encode, the name is replaced by its DigestUtils hash; if hashing throws
                    // either checked exception, the plain name is kept, so "name" is always
                    // present.
                    entry.put("name", encode ? DigestUtils
                            .hash(pack.packageName) : pack.packageName);
                } catch (final UnsupportedEncodingException | NoSuchAlgorithmException e) {
                    entry.put("name", pack.packageName);
                }
                // "time" is the first-install time in milliseconds and is left out when not
                // positive; "installer" is left out when null or empty, so consumers must handle
                // missing keys.
                if (pack.firstInstallTime > 0) {
                    entry.put("time", pack.firstInstallTime);
                }
                String installer = pm.getInstallerPackageName(pack.packageName);
                if (installer != null && !installer.isEmpty()) {
                    entry.put("installer", installer);
                }

                packageList.add(entry);
            }
        }
        return packageList;
    }

    private static PackageManager getPackageManager() {
        return AppContext.getContext() == null ? null : AppContext.getContext().getPackageManager();
    }

    /**
     * 获取应用名称
     */
    public static String getAppLabel(final Context context) {
        String resultText = null;
        if (context != null) {
            final ApplicationInfo applicationInfo = context
                    .getApplicationInfo();
            final CharSequence labelText = context.getPackageManager()
                    .getApplicationLabel(applicationInfo);
            if (labelText != null) {
                resultText = labelText.toString();
            }
        }
        return resultText;
    }

    /**
     * 检查给定的package是否已安装
     *
     * @param packageName package名称
     * @return 是否已安装
     */
    public static boolean isPackageInstalled(final String packageName) {
        boolean installed = false;
        PackageManager pm = getPackageManager();
        PackageInfo packageInfo = null;
        if (pm != null) {
            try {
                packageInfo = pm.getPackageInfo(packageName, 0);
                // The package counts as installed only when the returned info names the same
                // package. A NameNotFoundException is the normal not-installed path and is only
                // logged at debug level.
                if (packageInfo != null && packageInfo.packageName != null && packageName.equals(packageInfo.packageName)) {
                    installed = true;
                }
            } catch (final PackageManager.NameNotFoundException e) {
                Logger.debug("package "+ packageName +" is not installed.");
            }

        }
        return installed;
    }
}
