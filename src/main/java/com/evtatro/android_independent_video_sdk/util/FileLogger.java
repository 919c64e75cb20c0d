package com.evtatro.android_independent_video_sdk.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logs to logcat and, optionally, to a daily file in the "aalog" folder on external storage.
 */
public class FileLogger {
    /**
     * Stays false until configure or Builder.apply runs, so nothing is logged before one of them
     * is called.
     */
    private static boolean enabled;
    private static boolean writeToFile;
    private static char level = 'v';
    private static String tag = "TAG";
    private static String logDirectory;

    private FileLogger() {
        /* cannot be instantiated */
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

    /**
     * Creates the log folder and returns a builder for {@link FileLogger}.
     * The settings take effect once {@link Builder#apply()} is called.
     *
     * @return new {@link Builder} instance
     */
    public static Builder createBuilder(Context context) {
        // Sets logDirectory as a side effect. File writes depend on it, so this or configure must
        // run before writeToFile is turned on.
        File logsFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "aalog");
        if (!logsFolder.exists()) {
            logsFolder.mkdirs();
        }
        logDirectory = logsFolder.getAbsolutePath();
        return new Builder();
    }

    /**
     * Holding the class lock keeps lines from concurrent calls from interleaving in the file.
     */
    private static void writeToFile(char priority, String tag, String msg) {
        synchronized (FileLogger.class) {
            // This never fires for calls from log, because log always appends a newline and stack
            // text to msg.
            if (msg == null) return;
            String datestr;
            String fullPath;
            String dateNLogs;
            Date now = new Date();
            // There is one file per day, named by month and day only, for example "MM-dd.txt".
            SimpleDateFormat formatter = new SimpleDateFormat("MM-dd", Locale.getDefault());
            datestr = formatter.format(now);
            fullPath = logDirectory + File.separator + datestr + ".txt";
            if (!new File(fullPath).exists()) {
                try {
                    new File(fullPath).createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            SimpleDateFormat formatter1 = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.getDefault());
            // Line layout is timestamp:priority:tag:message. The message already ends with the
            // newline and stack text added by log, so an entry without a throwable is followed by
            // a blank line.
            dateNLogs = formatter1.format(now) + ":" + priority + ":" + tag + ":" + msg + "\n";
            BufferedWriter bw = null;
            try {
                // Opens in append mode and closes in finally on every call, so nothing stays open
                // between entries.
                bw = new BufferedWriter(new FileWriter(fullPath, true));
                bw.write(dateNLogs);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (bw != null) {
                    try {
                        bw.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Creates the log folder and sets all logger options at once.
     */
    public static void configure(Context context, boolean enabled, boolean writeToFile, char level, String tag) {
        // Does the same folder setup as createBuilder, so either one alone is enough before file
        // logging.
        File logsFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "aalog");
        if (!logsFolder.exists()) {
            logsFolder.mkdirs();
        }
        logDirectory = logsFolder.getAbsolutePath();
        FileLogger.enabled = enabled;
        FileLogger.writeToFile = writeToFile;
        FileLogger.level = level;
        FileLogger.tag = tag;
    }

    public static void verbose(Object object) {
        verbose(tag, object);
    }

    /**
     * This method adds msg in 'verbose' log priority.
     *
     * @param tag usually class name (or any tag related to message)
     * @param msg message you want to add to log
     */
    public static void verbose(String tag, Object msg) {
        verbose(tag, msg, null);
    }

    /**
     * msg must not be null, because toString() on it throws NullPointerException. This applies to
     * every public overload.
     */
    public static void verbose(String tag, Object msg, Throwable tr) {
        log(tag, msg.toString(), tr, 'v');
    }

    private static void log(String tag, String msg, Throwable tr, char priority) {
        if (FileLogger.enabled) {
            // Logcat filter: 'v' passes every priority, 'e' passes only errors, 'w' passes only
            // warnings, and 'd' passes debug and info. Any other level char passes nothing to
            // logcat.
            if ('e' == priority && ('e' == FileLogger.level || 'v'==FileLogger.level )) {
                Log.e(tag,msg,tr);
            } else if ('w' == priority && ('w' == FileLogger.level || 'v'==FileLogger.level )) {
                Log.w(tag,msg,tr);
            } else if ('d' == priority && ('d' == FileLogger.level || 'v'==FileLogger.level)) {
                Log.d(tag,msg,tr);
            } else if ('i' == priority && ('d' == FileLogger.level || 'v'==FileLogger.level)) {
                Log.i(tag,msg,tr);
            }
            // File output ignores the level filter. Every call while enabled is written once
            // writeToFile is on. Log.getStackTraceString returns an empty string for a null
            // throwable.
            if (FileLogger.writeToFile)
                FileLogger.writeToFile(priority, tag, msg + "\n" + Log.getStackTraceString(tr));
        }
    }

    public static void debug(Object object) {
        debug(tag, object);
    }

    /**
     * This method adds msg in 'debug' priority.
     *
     * @param tag usually class name (or any tag related to message)
     * @param msg message you want to add to log
     */
    public static void debug(String tag, Object msg) {
        debug(tag, msg, null);
    }

    public static void debug(String tag, Object msg, Throwable tr) {
        log(tag, msg.toString(), tr, 'd');
    }

    public static void info(Object object) {
        info(tag, object);
    }

    /**
     * This method adds msg in 'info' priority.
     *
     * @param tag usually class name (or any tag related to message)
     * @param msg message you want to add to log
     */
    public static void info(String tag, Object msg) {
        info(tag, msg, null);
    }

    public static void info(String tag, Object msg, Throwable tr) {
        log(tag, msg.toString(), tr, 'i');
    }

    public static void warn(Object object) {
        warn(tag, object);
    }

    /**
     * This method adds msg in 'warn' priority.
     *
     * @param tag usually class name (or any tag related to message)
     * @param msg message you want to add to log
     */
    public static void warn(String tag, Object msg) {
        warn(tag, msg, null);
    }

    public static void warn(String tag, Object msg, Throwable tr) {
        log(tag, msg.toString(), tr, 'w');
    }

    public static void error(Object object) {
        error(tag, object);
    }

    /**
     * This method adds msg in 'error' priority.
     *
     * @param tag usually class name (or any tag related to message)
     * @param msg message you want to add to log
     */
    public static void error(String tag, Object msg) {
        error(tag, msg, null);
    }

    public static void error(String tag, Object msg, Throwable tr) {
        log(tag, msg.toString(), tr, 'e');
    }

    /**
     * Fields start at the builder's own defaults, not the current FileLogger settings. apply
     * therefore resets any option not set on this builder.
     */
    public static class Builder {
        private boolean enabled = true;
        private boolean writeToFile = false;
        private char level = 'v';
        private String tag = "TAG";

        /**
         * Supported level parameters: <br>
         * <ul>
         * <li>'v' for verbose</li>
         * <li>'d' for debug</li>
         * <li>'w' for warning</li>
         * <li>'e' for error</li>
         * </ul>
         *
         * @param level default is 'v'
         */
        public Builder setLevel(char level) {
            this.level = level;
            return this;
        }

        /**
         * This tag used as default tag
         *
         * @param tag default is "TAG"
         */
        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        /**
         * Sets whether FileLogger should log or not
         *
         * @param enabled false disables logging
         */
        public Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        /**
         * Writes log to a file named after the current date (MM-dd.txt) in the "aalog" folder
         *
         * @param writeToFile false disables logging to file
         */
        public Builder setWriteToFile(boolean writeToFile) {
            this.writeToFile = writeToFile;
            return this;
        }

        /**
         * Copies all four options at once. It does not touch logDirectory, which createBuilder
         * already set.
         */
        public void apply() {
            FileLogger.enabled = this.enabled;
            FileLogger.writeToFile = this.writeToFile;
            FileLogger.level = this.level;
            FileLogger.tag = this.tag;
        }
    }
}
