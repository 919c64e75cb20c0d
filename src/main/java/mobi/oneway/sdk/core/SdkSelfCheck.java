/*
 * Runs startup checks on the SDK's environment. It logs when storage permission is missing, then
 * uses reflection to verify that the web bridge class exposes handleInvocation and handleCallback
 * with @JavascriptInterface. Finally it checks that CacheManager can resolve a cache directory.
 * runSelfCheck combines the bridge and cache results, while the permission check only logs and
 * never changes the outcome.
 */
package mobi.oneway.sdk.core;

import android.os.Build;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import mobi.oneway.sdk.device.Logger;
import mobi.oneway.sdk.device.PermissionChecker;

public class SdkSelfCheck {

    public static boolean runSelfCheck() {
        checkStoragePermission();
        // && short-circuits, so the cache directory is neither checked nor resolved when the
        // bridge check returns false.
        return checkJsRuntime() && checkCacheDir();
    }

    private static boolean hasJavascriptInterface(Method method) {
        // Below API 17, WebView exposes public methods to JavaScript without the annotation, so
        // the check passes there unconditionally.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return true;
        } else {
            Annotation[] annotations = method.getAnnotations();
            if (annotations == null) {
                return false;
            } else {
                int length = annotations.length;

                for (int i = 0; i < length; ++i) {
                    Annotation annotation = annotations[i];
                    if (annotation instanceof JavascriptInterface) {
                        return true;
                    }
                }

                return false;
            }
        }
    }

    private static boolean checkJsRuntime() {
        String msg;
        try {
            Class<?> bridgeClass = Class.forName("mobi.oneway.sdk.e.WebBridge");
            // getMethod finds only public methods with exactly these parameter types. A missing
            // method throws NoSuchMethodException, which makes the check return false.
            Method invocationMethod = bridgeClass.getMethod("handleInvocation", new Class[]{String.class});
            Method callbackMethod = bridgeClass.getMethod("handleCallback", new Class[]{String.class, String.class, String.class});
            boolean invocationAnnotated = hasJavascriptInterface(invocationMethod);
            boolean callbackAnnotated = hasJavascriptInterface(callbackMethod);
            if (!invocationAnnotated || !callbackAnnotated) {
                Logger.errorObjects("check Oneway Sdk JsRuntime fail: missing @JavascriptInterface annotations in Oneway Sdk web bridge");
                return false;
            }

            Logger.debug(new Object[]{"check Oneway Sdk JsRuntime  OK"});
            return true;
        } catch (ClassNotFoundException e) {
            msg = "Check Oneway Sdk JsRuntime fail.";
            Logger.error(msg, e);
        } catch (NoSuchMethodException e) {
            msg = "check Oneway Sdk JsRuntime fail.";
            Logger.error(msg, e);
        } catch (Exception e) {
            // Any other exception, such as a SecurityException from reflection, is logged, and the
            // check still reports success.
            Logger.error("check Oneway Sdk JsRuntime fail.", e);
            return true;
        }

        return false;
    }

    private static boolean checkCacheDir() {
        File cacheDir = CacheManager.getCacheDir();
        // Null means getCacheDir could not resolve a directory, for example when AppContext holds
        // no Context yet.
        if (cacheDir == null) {
            Logger.errorObjects("check Oneway Sdk cache dir fail: no working cache directory available");
            return false;
        } else {
            Logger.debug(new Object[]{"check Oneway Sdk cache dir OK"});
            return true;
        }
    }

    private static void checkStoragePermission() {
        // Missing permission is logged at debug level only and does not affect runSelfCheck's
        // result.
        if (!PermissionChecker.hasStoragePermission()) {
            Logger.debug(new Object[]{"App has no permission: android.permission.WRITE_EXTERNAL_STORAGE"});
        }

    }
}
