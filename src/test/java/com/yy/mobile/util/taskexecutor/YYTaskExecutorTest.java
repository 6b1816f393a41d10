package com.yy.mobile.util.taskexecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class YYTaskExecutorTest {

    private final List<String> ran = new CopyOnWriteArrayList<>();

    /** Runs the main looper until the condition holds, for 5 s at most. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
    }

    private Runnable record(final String name) {
        return new Runnable() {
            @Override
            public void run() {
                ran.add(name + "@" + Thread.currentThread().getName());
            }
        };
    }

    @Test
    public void executeRunsTaskOnCpuPoolThenCallbackOnMainThread() throws Exception {
        final String main = Thread.currentThread().getName();
        YYTaskExecutor.execute(record("task"), record("callback"));
        idleUntil(() -> ran.size() == 2);
        assertTrue(ran.get(0), ran.get(0).startsWith("task@" + YYTaskExecutor.NORMAL_THREAD_PREFIX));
        assertEquals("callback@" + main, ran.get(1));
    }
}
