/*
 * Detects when the app leaves the foreground and reports that moment to one callback, unless the
 * exit came from the home or recents key. start resets the shared static state, registers a
 * receiver for system-dialog closes and begins a poll that reschedules itself. Each poll compares
 * the current background state with the previous one, and the receiver cancels a pending report
 * once a home or recents press has been seen. stop ends polling, unregisters the receiver and
 * drops the callback, so it needs a receiver registered by start.
 */
package com.up.ads.foreground;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.up.ads.UPAdsSdk;
import com.up.ads.uff3f.advertising.TaskScheduler;

import java.util.Iterator;
import java.util.List;

/**
 * Polls every 500 ms on TaskScheduler. When isInBackground turns from false to true, the time is
 * recorded and, unless home or recents was pressed within 2000 ms, the callback gets that time
 * 2000 ms later. All state is static, so there is one monitor per process.
 */
public class ForegroundMonitor {
    public static interface Callback {
        void onTimeCheck(long time);
    }
    private static Callback callback;
    /**
     * Time of the latest false-to-true background transition; 0 after reset until the first one.
     */
    private static long lastCheckTime = 0;
    /**
     * Wall-clock time of the last home or recents press seen by the receiver; 0 means none since
     * start.
     */
    private static long lastHomeKeyTime = 0;
    /**
     * State seen by the previous poll, so only the transition fires, not every poll spent in
     * background.
     */
    private static boolean wasInBackground = false;
    private static BroadcastReceiver homeKeyReceiver;
    private static Runnable foregroundCheckTask = new Runnable() {
        @Override
        public void run() {
            boolean inBackground = isInBackground();
            if (!wasInBackground && inBackground) {
                lastCheckTime = System.currentTimeMillis();
                // With a press at 9500 and a transition at 10000 the gap is 500, so nothing is
                // posted; with no press since start (0) the report is always posted.
                if (lastHomeKeyTime == 0 || Math.abs(lastCheckTime - lastHomeKeyTime) > 2000) {
                    TaskScheduler.postDelayed(timeCheckTask, 2000);

                }
            }
            wasInBackground = inBackground;
            // Rescheduling on every run, whatever the result, keeps the 500 ms poll going until
            // stop removes it.
            scheduleCheck();
        }
    };
    private static Runnable timeCheckTask = new Runnable() {
        @Override
        public void run() {
            if (callback != null) {
                // Sends the recorded transition time, not the time this runs, which is about 2000
                // ms later.
                callback.onTimeCheck(lastCheckTime);
            }
        }
    };
    /**
     * A report still pending after this finds callback null and calls nothing, unless start has
     * set a new callback.
     */
    public static void stop() {
        TaskScheduler.remove(foregroundCheckTask);
        UPAdsSdk.getContext().getApplicationContext().unregisterReceiver(ForegroundMonitor.homeKeyReceiver);
        callback = null;
    }
    public static void start(Callback newCallback) {
        callback = newCallback;
        // Clearing first keeps a stale wasInBackground or home-press time from an earlier session
        // from suppressing or triggering a report.
        reset();
        registerHomeKeyReceiver();
        scheduleCheck();

    }
    private static boolean isProcessForeground(Context context) {
        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfoList = activityManager.getRunningAppProcesses();
        if (runningAppProcessInfoList != null) {
            Iterator<ActivityManager.RunningAppProcessInfo> iterator = runningAppProcessInfoList.iterator();

            ActivityManager.RunningAppProcessInfo info;
            // Walks the list until an entry has this app's package name at IMPORTANCE_FOREGROUND;
            // reaching the end returns false.
            do {
                if (!iterator.hasNext()) {
                    return false;
                }

                info = iterator.next();
            } while(!info.processName.equals(context.getPackageName()) || info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);

            return true;
        } else {
            return false;
        }
    }

    private static void registerHomeKeyReceiver() {
        ForegroundMonitor.homeKeyReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("android.intent.action.CLOSE_SYSTEM_DIALOGS")) {
                    String reason = intent.getStringExtra("reason");
                    if (reason != null && (reason.equals("homekey") || reason.equals("recentapps"))) {
                        ForegroundMonitor.lastHomeKeyTime = System.currentTimeMillis();
                    }
                }

                // Once any press has been recorded since start, every later CLOSE_SYSTEM_DIALOGS
                // broadcast, whatever its reason, also cancels a pending report.
                if (ForegroundMonitor.lastHomeKeyTime > 0L) {
                    TaskScheduler.remove(ForegroundMonitor.timeCheckTask);
                }

            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.CLOSE_SYSTEM_DIALOGS");
        UPAdsSdk.getContext().getApplicationContext().registerReceiver(ForegroundMonitor.homeKeyReceiver, filter);
    }


    // Returns true while the app's process is not in the foreground.
    private static boolean isInBackground() {
        boolean result = false;
        try {
            // On API 21 and older, background means no process of this package at foreground
            // importance.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                if (!isProcessForeground(UPAdsSdk.getContext().getApplicationContext())) {
                    return true;
                }

                return false;
            } else {
                ActivityManager activityManager = (ActivityManager)UPAdsSdk.getContext().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
                // Only the first entry of the process list is read, and only IMPORTANCE_BACKGROUND
                // counts; a null or empty list throws and lands in the catch.
                ActivityManager.RunningAppProcessInfo firstProcess = processes.get(0);
                if (firstProcess != null && firstProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
                    result = true;
                }
                return result;
            }
        } catch (Throwable e) {
        }

        // Any failure reads as foreground, so no transition is recorded for that poll.
        return false;
    }
    private static void scheduleCheck() {

        TaskScheduler.postDelayed(foregroundCheckTask, 500);



    }

    /**
     * Clears transition state only; the callback and receiver belong to start and stop.
     */
    private static void reset() {
        wasInBackground = false;
        lastCheckTime = 0;
        lastHomeKeyTime = 0;
    }
}
