/*
 * Pass-through that hands a task to TaskScheduler.execute.
 */
package com.up.ads.base.advertising;

import com.up.ads.uff3f.advertising.TaskScheduler;

public class BackgroundTasks {
    public static void execute(Runnable task) {
        TaskScheduler.execute(task);
    }
}
