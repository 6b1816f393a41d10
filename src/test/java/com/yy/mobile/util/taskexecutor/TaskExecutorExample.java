/*
 * Configures both pools, then submits a CPU task with a callback, an IO task, a delayed task and
 * two tasks on a serial queue. Pool threads run in real time, while the main looper, where
 * callbacks and delays land, advances only when the loop at the end pumps it.
 */
package com.yy.mobile.util.taskexecutor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The library at work on Robolectric, its host here: mvn -q -B test -Dtest=TaskExecutorExample
 * prints what ran, on which thread and in what order. Nothing is asserted.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskExecutorExample {

    /**
     * Atomic because tasks on different pool threads and on the main thread number their lines
     * concurrently.
     */
    private final AtomicInteger order = new AtomicInteger();

    private Runnable say(final String what) {
        return () -> System.out.println(order.incrementAndGet() + ". " + what + " on " + Thread.currentThread().getName());
    }

    @Test
    public void run() throws Exception {
        YYTaskExecutor.getConfig()
                .setNormalCorePoolSize(2).setNormalMaximumPoolSize(4)
                .setIoCorePoolSize(2).setIoMaximumPoolSize(8)
                .setIoKeepAliveTime(30, TimeUnit.SECONDS)
                .apply();

        YYTaskExecutor.execute(say("CPU task"), say("its callback"));
        YYTaskExecutor.execute(say("IO task"), YYTaskExecutor.TaskType.IO);
        YYTaskExecutor.execute(say("task delayed by 500 ms"), 500);
        IQueueTaskExecutor queue = YYTaskExecutor.createAQueueExcuter();
        queue.execute(say("first queued task"), 0);
        queue.execute(say("second queued task"), say("second queued task's callback"), 0);

        // The main looper runs only when asked to; the delay passes on its clock.
        for (int i = 0; i < 10; i++) {
            // Each round sleeps 50 ms of real time so pool threads can finish and post, then moves
            // looper time 100 ms; ten rounds reach 1000 ms, past the 500 ms delay.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
