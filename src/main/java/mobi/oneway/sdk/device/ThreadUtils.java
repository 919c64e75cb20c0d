/*
 * Runs a task later on the main thread by posting it to a Handler on the main looper.
 */
package mobi.oneway.sdk.device;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtils {
    /**
     * 在主线程执行
     */
    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
