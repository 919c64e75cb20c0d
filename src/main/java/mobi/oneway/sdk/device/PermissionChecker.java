/*
 * Tells whether the app holds WRITE_EXTERNAL_STORAGE, by default using the context from
 * AppContext. A null context counts as lacking the permission.
 */
package mobi.oneway.sdk.device;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import mobi.oneway.sdk.core.AppContext;

public class PermissionChecker {
    public static boolean hasStoragePermission() {
        return canWriteExternalStorage(AppContext.getContext());
    }

    public static boolean canWriteExternalStorage(Context context) {
        return context != null && context.checkCallingOrSelfPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
}
