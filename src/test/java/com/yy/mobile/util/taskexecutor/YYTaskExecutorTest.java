package com.yy.mobile.util.taskexecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class YYTaskExecutorTest {

    private final List<String> ran = new CopyOnWriteArrayList<>();
    private final Map<String, String> threadOf = new ConcurrentHashMap<>();
    private final CountDownLatch first = new CountDownLatch(1);
    private final CountDownLatch rest = new CountDownLatch(1);

    @After
    public void freePool() {
        first.countDown();
        rest.countDown();
    }

    /** Runs the main looper until the condition holds, for 5 s at most. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
    }

    static void await(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private Runnable record(final String name) {
        return () -> {
            threadOf.put(name, Thread.currentThread().getName());
            ran.add(name);
        };
    }

    /** Keeps every CPU pool thread busy: `first` frees one of them, `rest` the others. */
    private void occupyCpuPool() throws InterruptedException {
        int threads = YYTaskExecutor.getNormalThreadPool().getCorePoolSize();
        CountDownLatch started = new CountDownLatch(threads);
        for (int i = 0; i < threads; i++) {
            CountDownLatch gate = i == 0 ? first : rest;
            YYTaskExecutor.execute(() -> {
                started.countDown();
                await(gate);
            });
        }
        started.await();
    }

    @Test
    public void executeRunsTaskOnCpuPoolThenCallbackOnMainThread() throws Exception {
        YYTaskExecutor.execute(record("task"), record("callback"));
        idleUntil(() -> ran.size() == 2);
        assertEquals(Arrays.asList("task", "callback"), ran);
        assertTrue(threadOf.get("task").startsWith(YYTaskExecutor.NORMAL_THREAD_PREFIX));
        assertEquals(Thread.currentThread().getName(), threadOf.get("callback"));
    }

    @Test
    public void highPriorityTasksRunBeforeEarlierBackgroundOnesEachInOrderAdded() throws Exception {
        occupyCpuPool();
        YYTaskExecutor.execute(record("background1"), 0, -1);
        YYTaskExecutor.execute(record("background2"), 0, -1);
        YYTaskExecutor.execute(record("high1"), 0, 0);
        YYTaskExecutor.execute(record("high2"), 0, 0);
        first.countDown();
        idleUntil(() -> ran.size() == 4);
        assertEquals(Arrays.asList("high1", "high2", "background1", "background2"), ran);
    }
}
