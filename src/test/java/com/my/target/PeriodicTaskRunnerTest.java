/*
 * Checks that a runner repeats its registered tasks on the main looper at a fixed interval until
 * they are removed. It also checks the MD5 helper's lowercase hex output.
 */
package com.my.target;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PeriodicTaskRunnerTest {
    @Test
    public void runsTasksEachIntervalWhileRegistered() {
        AtomicInteger runs = new AtomicInteger();
        Runnable task = runs::incrementAndGet;
        PeriodicTaskRunner runner = PeriodicTaskRunner.create(1000);
        runner.add(task);
        // Adding the same task twice registers it only once: 3000 ms at a 1000 ms interval gives 3
        // runs, not 6.
        runner.add(task);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(3, runs.get());
        runner.remove(task);
        // After removal, further looper time adds no runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(3, runs.get());
    }

    @Test
    public void md5IsLowercaseHexOfUtf8() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Utils2.md5("abc"));
    }
}
