/*
 * Runs a program with arguments directly, without a shell, and returns its trimmed standard
 * output. Failures come back as text, not exceptions, so callers cannot tell an error message from
 * real output by type.
 */
package mobi.oneway.sdk.device;

import java.io.IOException;
import java.io.InputStream;

public class ShellUtils {
    public static String execute(String... commands) {
        if (commands == null) {
            return "Error: command can't be null.";
        }
        ProcessBuilder shell = new ProcessBuilder(commands);
        InputStream stream = null;
        Process process = null;
        try {
            process = shell.start();
            if (process == null) {
                return "Error: process start failed.";
            }
            stream = process.getInputStream();
            String buffer = StringUtils2.readText(stream);
            return buffer == null ? "" : buffer.trim();
        } catch (IOException e) {
            Logger.warn("execute error: " + e);
            return e.toString();
        } finally {
            // The output stream is closed and the process destroyed on every path, including after
            // a normal read.
            CloseUtils.closeQuietly(stream);
            if (process != null) {
                process.destroy();
            }
        }
    }
}
