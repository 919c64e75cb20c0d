/*
 * Closes each given resource, skipping nulls and swallowing any Exception, so one failed close
 * does not stop the rest.
 */
package mobi.oneway.sdk.device;

import java.io.Closeable;

public class CloseUtils {
    public static void closeQuietly(Closeable... closeables) {
        if (closeables == null) {
            return;
        }
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }
}
