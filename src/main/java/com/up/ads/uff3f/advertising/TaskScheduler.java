package com.up.ads.uff3f.advertising;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's threads: a worker pool (execute), one worker thread for ordered and delayed background
 * runs (post, postDelayed, remove) and the main thread (runOnMain, schedule, scheduleDelayed,
 * cancel). Also looks up resource ids by type and name.
 */
public class TaskScheduler {
    private static final ExecutorService pool = Executors.newCachedThreadPool();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static Handler workHandler;

    private static synchronized Handler worker() {
        if (workHandler == null) {
            HandlerThread thread = new HandlerThread("up_ads_worker");
            thread.setDaemon(true);
            thread.start();
            workHandler = new Handler(thread.getLooper());
        }
        return workHandler;
    }

    public static void execute(Runnable task) {
        pool.execute(task);
    }

    public static void post(Runnable task) {
        worker().post(task);
    }

    public static void postDelayed(Runnable task, long delayMillis) {
        worker().postDelayed(task, delayMillis);
    }

    public static void remove(Runnable task) {
        worker().removeCallbacks(task);
    }

    public static void runOnMain(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }

    public static void schedule(Runnable task, long delayMillis) {
        mainHandler.postDelayed(task, delayMillis);
    }

    public static void scheduleDelayed(Runnable task, long delayMillis) {
        schedule(task, delayMillis);
    }

    public static void cancel(Runnable task) {
        mainHandler.removeCallbacks(task);
    }

    /**
     * Id of the app resource of that type ("layout", "id", "drawable", ...) and name; 0 if none.
     */
    public static int getResId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getResourceId(Context context, String type, String name) {
        return getResId(context, type, name);
    }
}
