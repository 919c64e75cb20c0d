/*
 * Forwards resource-id lookup, pool work and main-thread work to TaskScheduler, adding nothing of
 * its own.
 */
package com.up.ads.tool;

import android.content.Context;

import com.up.ads.uff3f.advertising.TaskScheduler;

public class Helper {
    public static int getResId(Context context, String type, String name) {
        return TaskScheduler.getResId(context, type, name);
    }

    public static void runInWorkThreadPool(Runnable task) {
        TaskScheduler.execute(task);
    }

    public static void runOnMainThread(Runnable task) {
        TaskScheduler.runOnMain(task);
    }
}
