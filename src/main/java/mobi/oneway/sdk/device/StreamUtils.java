/*
 * Copies an input stream to an output stream in 4096-byte chunks until end of stream, then
 * flushes. Neither stream is closed.
 */
package mobi.oneway.sdk.device;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        out.flush();
    }
}
