/*
 * Writes SDK log lines through android.util.Log, gated by two static flags. With debugEnabled,
 * each line is prefixed by the caller's class, line and method from CallerTrace. Without it, warn,
 * error and errorObjects still log, just without the prefix, while info, verbose and debug log
 * nothing. trace depends only on traceEnabled.
 */
package mobi.oneway.sdk.device;

import android.util.Log;

public class Logger {
    private static boolean traceEnabled = false;
    private static boolean debugEnabled = false;

    // Describes the calling log site: class, line and method
    private static class CallerTrace extends Exception {
        public int getCallerLine() {
            // getStackTrace returns the stack from when this object was built, and entry 1 is
            // taken as the log site, one frame above the Logger method that built it. A
            // CallerTrace must therefore be created directly inside the public Logger method.
            StackTraceElement[] stk = getStackTrace();
            if (stk == null || stk.length < 2)
                return -1;

            return stk[1].getLineNumber();
        }

        @Override
        public String toString() {
            StackTraceElement[] stk = getStackTrace();
            if (stk == null || stk.length < 2)
                return "";

            // Yields text such as "Foo(42):bar\r\n", which the logging methods put in front of the
            // message.
            return stk[1].getClassName() + "(" + getCallerLine() + ")"
                    + ":" + stk[1].getMethodName() + "\r\n";
        }
    }

    public static final void info(String msg) {
        if (debugEnabled) {
            Log.i("OnewaySdk", new CallerTrace() + msg);
        }
    }

    public static final void error(String msg, Throwable e) {
        if (!debugEnabled) {
            // Without debug, only the exception's toString is appended; with debug, its full stack
            // trace is printed separately.
            Log.e("OnewaySdk", msg + "\n" + e);
        } else {
            Log.e("OnewaySdk", new CallerTrace() + msg);
            e.printStackTrace();
        }
    }

    public static void setDebugEnabled(boolean debug) {
        debugEnabled = debug;
    }

    public static void trace(Object... msgs) {
        if (traceEnabled) {
            Log.v("OnewaySdk--trace--", StringUtils2.concat(msgs));
        }
    }

    public static void verbose(String... msgs) {
        if (debugEnabled) {
            Log.v("OnewaySdk", new CallerTrace() + StringUtils2.concat(msgs));
        }
    }


    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static void warn(String msg) {
        if (debugEnabled) {
            Log.w("OnewaySdk", new CallerTrace() + msg);
        } else {
            Log.w("OnewaySdk", msg);
        }
    }

    public static void debug(Object... msgs) {
        if (debugEnabled) {
            Log.d("OnewaySdk", new CallerTrace() + StringUtils2.concat(msgs));
        }
    }


    public static boolean isTraceEnabled() {
        return traceEnabled;
    }


    public static void errorObjects(Object... msgs) {
        if (debugEnabled) {
            Log.e("OnewaySdk", new CallerTrace() + StringUtils2.concat(msgs));
        }else {
            Log.e("OnewaySdk", StringUtils2.concat(msgs));
        }
    }
}
