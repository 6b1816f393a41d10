/*
 * Exercises the static YYTaskExecutor under Robolectric: its pools, delays, priorities, removal,
 * serial queues, main-thread posts, the SDK adapter, configuration, the thread monitor and error
 * handling. Tasks record their name and thread, and log output is captured through an ILogger set
 * before each test and cleared after it. Pool threads run in real time, while main-looper time
 * moves only through idle, idleFor and idleUntil. Pools and settings are shared by all tests, so
 * each test restores what it changes.
 */
package com.yy.mobile.util.taskexecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.yy.mobile.config.ConfigManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class YYTaskExecutorTest {

    /**
     * Copy-on-write and concurrent types because pool threads and the main thread write to them at
     * the same time.
     */
    private final List<String> ran = new CopyOnWriteArrayList<>();
    private final Map<String, String> threadOf = new ConcurrentHashMap<>();
    private final List<String> warnings = new CopyOnWriteArrayList<>();
    private final List<Throwable> errors = new CopyOnWriteArrayList<>();
    /**
     * first frees one held pool thread and rest frees all the others; both are opened after every
     * test so no thread stays parked into the next one.
     */
    private final CountDownLatch first = new CountDownLatch(1);
    private final CountDownLatch rest = new CountDownLatch(1);
    /**
     * Name of the thread that builds the test, which is the main looper's thread under
     * Robolectric; callbacks and main-thread posts are expected on it.
     */
    private final String main = Thread.currentThread().getName();

    /** Keeps what the library logs. */
    static ILogger logInto(final List<String> warnings, final List<Throwable> errors) {
        // Info is dropped, and of an error only the Throwable is kept, which lets tests compare it
        // by identity.
        return new ILogger() {
            @Override
            public void info(String tag, String msg) {
            }

            @Override
            public void warn(String tag, String msg) {
                warnings.add(msg);
            }

            @Override
            public void error(String tag, String msg, Throwable t) {
                errors.add(t);
            }
        };
    }

    @Before
    public void captureLog() {
        Logger.setLogger(logInto(warnings, errors));
    }

    @After
    public void freePoolAndLog() {
        // Opening both latches here releases threads that a failed test left waiting, so the
        // shared pool is free for the next test.
        first.countDown();
        rest.countDown();
        Logger.setLogger(null);
    }

    /** Runs the main looper until the condition holds, for 5 s at most. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // The deadline is in real time: idle() runs only looper tasks already due, without moving
        // the looper clock, and the 2 ms sleep lets pool threads progress between passes; an
        // exception thrown by a main-looper task propagates out of idle().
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

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Runnable record(final String name) {
        return () -> {
            // The thread is stored before the name is added, so once ran shows a name, threadOf
            // already holds its thread.
            threadOf.put(name, Thread.currentThread().getName());
            ran.add(name);
        };
    }

    /** Keeps every CPU pool thread busy: `first` frees one of them, `rest` the others. */
    private void occupyCpuPool() throws InterruptedException {
        ThreadPoolExecutor pool = YYTaskExecutor.getNormalThreadPool();
        // One blocking task per thread leaves no thread idle; with core 2 and 3 live threads,
        // three tasks start, one held by first and two by rest.
        int threads = Math.max(pool.getCorePoolSize(), pool.getPoolSize());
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
    public void executeRunsOnTheNamedThreadsOfEachPool() throws Exception {
        YYTaskExecutor.execute(record("cpu1"));
        YYTaskExecutor.execute(record("cpu2"));
        YYTaskExecutor.execute(record("io1"), YYTaskExecutor.TaskType.IO);
        YYTaskExecutor.execute(record("io2"), YYTaskExecutor.TaskType.IO);
        idleUntil(() -> ran.size() == 4);
        for (String name : ran) {
            String prefix = name.startsWith("cpu") ? YYTaskExecutor.NORMAL_THREAD_PREFIX : YYTaskExecutor.IO_THREAD_PREFIX;
            assertTrue(threadOf.get(name), threadOf.get(name).matches(prefix + "\\d+"));
        }
    }

    @Test
    public void executeRunsTaskOnCpuPoolThenCallbackOnMainThread() throws Exception {
        // A null task with a callback must run nothing: ran ends as exactly the task and then its
        // callback.
        YYTaskExecutor.execute(null, record("orphan callback"));
        YYTaskExecutor.execute(record("task"), record("callback"));
        idleUntil(() -> ran.size() == 2);
        idleFor(100);
        assertEquals(Arrays.asList("task", "callback"), ran);
        assertTrue(threadOf.get("task").startsWith(YYTaskExecutor.NORMAL_THREAD_PREFIX));
        assertEquals(main, threadOf.get("callback"));
    }

    @Test
    public void delayedTaskWaitsForItsDelayAndNegativeDelayRunsAtOnce() throws Exception {
        YYTaskExecutor.execute(record("delayed"), 1000);
        // A negative delay counts as none, and this task runs with no looper time passing.
        YYTaskExecutor.execute(record("negative"), -5);
        idleUntil(() -> ran.contains("negative"));
        // At 999 ms of looper time the delayed task is still held, and the 50 ms sleep would let
        // it finish had it been handed to a pool; one more millisecond, reaching 1000, releases
        // it.
        idleFor(999);
        Thread.sleep(50);
        assertEquals(Collections.singletonList("negative"), ran);
        idleFor(1);
        idleUntil(() -> ran.contains("delayed"));
    }

    @Test
    public void highPriorityTasksRunBeforeEarlierBackgroundOnesEachInOrderAdded() throws Exception {
        // With every CPU thread held, the four tasks below queue instead of starting.
        occupyCpuPool();
        YYTaskExecutor.execute(record("background1"), 0, -1);
        YYTaskExecutor.execute(record("background2"), 0, -1);
        YYTaskExecutor.execute(record("high1"), 0, 0);
        YYTaskExecutor.execute(record("high2"), 0, 0);
        // Only one thread is freed, so the queue drains one task at a time and ran shows its
        // order: priority 0 before -1, each pair in the order added.
        first.countDown();
        idleUntil(() -> ran.size() == 4);
        assertEquals(Arrays.asList("high1", "high2", "background1", "background2"), ran);
    }

    @Test
    public void removeTaskDropsDelayedAndQueuedTasksButNotAStartedOne() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        Runnable running = () -> {
            started.countDown();
            await(first);
            ran.add("running");
        };
        YYTaskExecutor.execute(running, YYTaskExecutor.TaskType.IO);
        // running is held on first after it has started, so removing it later tries a task a
        // thread has already taken.
        started.await();
        occupyCpuPool();
        Runnable queued = record("queued");
        Runnable delayed = record("delayed");
        YYTaskExecutor.execute(queued);
        // delayed still waits on the looper, while queued sits in the CPU queue behind the held
        // threads.
        YYTaskExecutor.execute(delayed, 100);
        YYTaskExecutor.removeTask(queued);
        YYTaskExecutor.removeTask(delayed);
        YYTaskExecutor.removeTask(running);
        YYTaskExecutor.execute(record("after"));
        first.countDown();
        rest.countDown();
        idleFor(200);
        // Moving looper time 200 ms passes delayed's 100 ms, so it would run now had the removal
        // failed; the final sleep catches a late one.
        idleUntil(() -> ran.contains("after") && ran.contains("running"));
        Thread.sleep(50);
        assertEquals(Arrays.asList("after", "running"), ran.stream().sorted().toList());
    }

    @Test
    public void queueExecutorRunsOneTaskAtATimeInOrder() throws Exception {
        ThreadPoolExecutor pool = YYTaskExecutor.getNormalThreadPool();
        int core = pool.getCorePoolSize();
        // Two threads above core leave spare threads: if the queue did not wait for a, b would
        // find a thread and start, and the check that only a ran would fail.
        YYTaskExecutor.setNormalCorePoolSize(core + 2);
        try {
            IQueueTaskExecutor queue = YYTaskExecutor.createAQueueExcuter();
            queue.execute(() -> {
                ran.add("a");
                await(first);
            }, record("a callback"), 0);
            queue.execute(record("b"), record("b callback"), 0);
            Runnable dropped = record("dropped");
            queue.execute(dropped, 0);
            queue.execute(record("c"), 100, YYTaskExecutor.THREAD_PRIORITY_HIGH);
            queue.removeTask(dropped);
            // 200 ms of looper time and 50 ms of real time pass while a is held, yet nothing after
            // a has run.
            idleFor(200);
            Thread.sleep(50);
            assertEquals(Collections.singletonList("a"), ran);
            first.countDown();
            idleUntil(() -> ran.contains("b callback") && ran.contains("a callback"));
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            // c's 100 ms had already passed on the looper clock, yet it has not run, so its delay
            // does not count from submission; the next 100 ms releases it.
            assertFalse(ran.contains("c"));
            idleFor(100);
            idleUntil(() -> ran.contains("c"));
            assertEquals(Arrays.asList("a", "b", "c"), ran.stream().filter(n -> n.length() == 1).toList());
            assertEquals(main, threadOf.get("a callback"));
            assertEquals(main, threadOf.get("b callback"));

            IQueueTaskExecutor failing = YYTaskExecutor.createAQueueExcuter();
            // A task that throws must not stop the queue: the next task on it still runs.
            failing.execute(() -> {
                throw new IllegalStateException("fails");
            }, 0);
            failing.execute(record("after a failed task"), 0);
            IQueueTaskExecutor removing = YYTaskExecutor.createAQueueExcuter();
            Runnable delayedHead = record("removed head");
            removing.execute(delayedHead, 1000);
            removing.execute(record("after a removed head"), 0);
            // The removed head had 1000 ms to wait, and idleUntil never moves looper time, so the
            // next task runs only because the removal freed the queue.
            removing.removeTask(delayedHead);
            idleUntil(() -> ran.contains("after a failed task") && ran.contains("after a removed head"));
        } finally {
            YYTaskExecutor.setNormalCorePoolSize(core);
        }
    }

    @Test
    public void mainThreadPostsRunOnTheMainThreadUnlessRemoved() throws Exception {
        Runnable removed = record("removed");
        YYTaskExecutor.postToMainThread(record("now"));
        YYTaskExecutor.postToMainThread(record("later"), 100);
        YYTaskExecutor.postToMainThread(removed, 50);
        YYTaskExecutor.removeRunnableFromMainThread(removed);
        // idle runs only what is due now: the undelayed post, not the one delayed 100 ms.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("now"), ran);
        idleFor(100);
        assertEquals(Arrays.asList("now", "later"), ran);
        assertEquals(main, threadOf.get("later"));

        assertTrue(YYTaskExecutor.isMainThread());
        YYTaskExecutor.execute(() -> ran.add("on pool: main=" + YYTaskExecutor.isMainThread()));
        idleUntil(() -> ran.size() == 3);
        assertEquals("on pool: main=false", ran.get(2));
    }

    @Test
    public void idleRunnableRunsOnceOnTheMainThreadUnlessRemoved() throws Exception {
        Runnable removed = record("removed");
        YYTaskExecutor.postIdleRunnableToMainThread(record("idle"));
        YYTaskExecutor.postIdleRunnableToMainThread(removed);
        YYTaskExecutor.removeRunnableFromMainThread(removed);
        // More than 30 s of looper time passes in two steps; the kept runnable has still run
        // exactly once, on the main thread.
        idleFor(10001);
        idleFor(20000);
        assertEquals(Collections.singletonList("idle"), ran);
        assertEquals(main, threadOf.get("idle"));
    }

    @Test
    public void sdkAdapterLimitsConcurrencyAndFreesTheSlotOfAThrowingTask() throws Exception {
        int core = YYTaskExecutor.getNormalThreadPool().getCorePoolSize();
        // Core 7 lets the pool start all seven tasks at once, so any cap seen comes from the
        // adapter.
        YYTaskExecutor.setNormalCorePoolSize(7);
        try {
            AtomicInteger active = new AtomicInteger();
            AtomicInteger done = new AtomicInteger();
            Runnable task = () -> {
                active.incrementAndGet();
                await(first);
                active.decrementAndGet();
                done.incrementAndGet();
            };
            SdkNormalExecutorAdapter unlimited = new SdkNormalExecutorAdapter(0, null);
            for (int i = 0; i < 7; i++) {
                unlimited.execute(task);
            }
            // Despite its first argument of 0, the adapter lets only five tasks run at once; the
            // 50 ms sleep shows that a sixth does not start late.
            idleUntil(() -> active.get() == 5);
            Thread.sleep(50);
            assertEquals(5, active.get());
            first.countDown();
            // All seven finish once released, so the two held back start as slots free up.
            idleUntil(() -> done.get() == 7);

            SdkNormalExecutorAdapter single = new SdkNormalExecutorAdapter(1, "single");
            single.execute(() -> {
                throw new IllegalStateException("boom");
            });
            single.execute(record("next"));
            // With one slot, next runs only if the task that threw gave its slot back.
            idleUntil(() -> ran.contains("next"));
        } finally {
            YYTaskExecutor.setNormalCorePoolSize(core);
        }
    }

    @Test
    public void configAppliesOnlyWhatWasSet() throws Exception {
        ThreadPoolExecutor cpu = YYTaskExecutor.getNormalThreadPool();
        ThreadPoolExecutor io = YYTaskExecutor.getIOThreadPool();
        int cpuCore = cpu.getCorePoolSize(), cpuMax = cpu.getMaximumPoolSize();
        int ioCore = io.getCorePoolSize(), ioMax = io.getMaximumPoolSize();
        long cpuKeepAlive = cpu.getKeepAliveTime(TimeUnit.SECONDS), ioKeepAlive = io.getKeepAliveTime(TimeUnit.SECONDS);
        IWarningStrategy normal = ThreadMonitor.INSTANCE.getNormalWarningStrategy();
        IWarningStrategy ioStrategy = ThreadMonitor.INSTANCE.getIoWarningStrategy();
        boolean coldLoading = YYTaskExecutor.isColdLoading, trackOpen = YYTaskExecutor.isTrackOpen;
        IWarningStrategy strategy = new DefaultWarningStrategy(1, 1, 1);
        List<String> configuredWarnings = new CopyOnWriteArrayList<>();
        try {
            // An apply with nothing set must leave the pool sizes and the warning strategy
            // untouched.
            YYTaskExecutor.getConfig().apply();
            assertEquals(cpuCore, cpu.getCorePoolSize());
            assertSame(normal, ThreadMonitor.INSTANCE.getNormalWarningStrategy());

            // each core is above its pool's current maximum, which Android's pool accepts
            YYTaskExecutor.getConfig()
                    .isDebug(true)
                    .setLogger(logInto(configuredWarnings, errors))
                    .setNormalWarningStrategy(strategy)
                    .setIoWarningStrategy(strategy)
                    .setNormalCorePoolSize(cpuMax + 2).setNormalMaximumPoolSize(cpuMax + 3)
                    .setNormalKeepAliveTime(30, TimeUnit.SECONDS)
                    .setIoCorePoolSize(ioMax + 1).setIoMaximumPoolSize(ioMax + 2)
                    .setIoKeepAliveTime(20, TimeUnit.SECONDS)
                    .isColdLoading(!coldLoading)
                    .isTrackOpen(!trackOpen)
                    .apply();
            // This apply sets only the track flag back; the checks below show every value from the
            // previous apply still in place.
            YYTaskExecutor.getConfig().isTrackOpen(trackOpen).apply();
            assertEquals(Arrays.asList(cpuMax + 2, cpuMax + 3, 30L, ioMax + 1, ioMax + 2, 20L),
                    Arrays.asList(cpu.getCorePoolSize(), cpu.getMaximumPoolSize(), cpu.getKeepAliveTime(TimeUnit.SECONDS),
                            io.getCorePoolSize(), io.getMaximumPoolSize(), io.getKeepAliveTime(TimeUnit.SECONDS)));
            assertTrue(ConfigManager.INSTANCE.isDebuggable());
            assertSame(strategy, ThreadMonitor.INSTANCE.getNormalWarningStrategy());
            assertSame(strategy, ThreadMonitor.INSTANCE.getIoWarningStrategy());
            assertEquals(!coldLoading, YYTaskExecutor.isColdLoading);
            assertEquals(trackOpen, YYTaskExecutor.isTrackOpen);
            // The logger given through the config now receives Logger output, replacing the one
            // set by captureLog.
            Logger.warn("test", "to the configured logger");
            assertEquals(Collections.singletonList("to the configured logger"), configuredWarnings);

            YYTaskExecutor.setNormalCorePoolSize(1);
            assertEquals(1, cpu.getCorePoolSize());
        } finally {
            // Puts back every value the test changed, except the track flag, which the second
            // apply already restored, and the logger, which freePoolAndLog clears.
            YYTaskExecutor.getConfig()
                    .isDebug(false)
                    .setNormalWarningStrategy(normal).setIoWarningStrategy(ioStrategy)
                    .setNormalKeepAliveTime(cpuKeepAlive, TimeUnit.SECONDS).setIoKeepAliveTime(ioKeepAlive, TimeUnit.SECONDS)
                    .setNormalCorePoolSize(cpuCore).setNormalMaximumPoolSize(cpuMax)
                    .setIoCorePoolSize(ioCore).setIoMaximumPoolSize(ioMax)
                    .isColdLoading(coldLoading)
                    .apply();
        }
    }

    @Test
    public void threadMonitorWarnsOfLongQueuesAndSlowTasks() throws Exception {
        IWarningStrategy normal = ThreadMonitor.INSTANCE.getNormalWarningStrategy();
        try {
            YYTaskExecutor.getConfig().setNormalWarningStrategy(new DefaultWarningStrategy(4, 50, 50)).apply();
            // An IO task that sleeps 80 ms must draw an 'executed runnable' warning.
            YYTaskExecutor.execute(() -> {
                try {
                    Thread.sleep(80);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }, YYTaskExecutor.TaskType.IO);
            idleUntil(() -> warnings.stream().anyMatch(w -> w.startsWith("executed runnable")));

            warnings.clear();
            occupyCpuPool();
            for (int i = 0; i < 8; i++) {
                YYTaskExecutor.execute(record("queued" + i));
            }
            // queue sizes 0 to 7 were seen: 5 passes 4, the threshold rises to 6, and 7 passes it
            List<String> queueWarnings = warnings.stream().filter(w -> w.contains("queue.size")).toList();
            // Read right after the loop with no idling, so these warnings are logged while the
            // tasks are being submitted.
            assertEquals(2, queueWarnings.size());
            assertTrue(queueWarnings.get(0).endsWith("queue.size = 5"));
            first.countDown();
            rest.countDown();
            idleUntil(() -> ran.size() == 8);

            warnings.clear();
            long now = System.currentTimeMillis();
            Map<Runnable, YYTaskExecutor.ExecutorRunnable> executing = new ConcurrentHashMap<>();
            // Three fake entries started 10, 100 and 200 ms ago; the monitor is called directly,
            // and only two of them draw an 'executing runnable' warning.
            for (long startedAgo : new long[]{10, 100, 200}) {
                YYTaskExecutor.ExecutorRunnable running = new YYTaskExecutor.ExecutorRunnable() {
                    @Override
                    public void run() {
                    }
                };
                running.starTime = now - startedAgo;
                running.stackTraceElements = Thread.currentThread().getStackTrace();
                executing.put(record("running" + startedAgo), running);
            }
            ThreadMonitor.INSTANCE.poolingExecutingQueueForNormal(executing);
            assertEquals(2, warnings.stream().filter(w -> w.startsWith("executing runnable")).count());
        } finally {
            ThreadMonitor.INSTANCE.setNormalWarningStrategy(normal);
        }
    }

    @Test
    public void throwingTaskIsLoggedSkipsItsCallbackAndRethrowsOnMainWhenDebuggable() throws Exception {
        IllegalStateException boom = new IllegalStateException("boom");
        // The task throws, so its callback is skipped; next still runs, and the logged Throwable
        // is the same instance.
        YYTaskExecutor.execute(() -> {
            throw boom;
        }, record("callback"));
        YYTaskExecutor.execute(record("next"));
        idleUntil(() -> ran.contains("next") && errors.size() == 1);
        idleFor(100);
        assertEquals(Collections.singletonList("next"), ran);
        assertSame(boom, errors.get(0));
        // a plain Runnable on the pool itself: its LOG strategy logs what escapes it
        YYTaskExecutor.getNormalThreadPool().execute(() -> {
            throw boom;
        });
        idleUntil(() -> errors.size() == 2);

        // With debuggable set, a task's failure is rethrown on the main thread, wrapped in a
        // RuntimeException with the original as its cause.
        ConfigManager.INSTANCE.setDebuggable(true);
        try {
            YYTaskExecutor.execute(() -> {
                throw boom;
            });
            // idle() surfaces that rethrow; a timeout would raise an AssertionError, which is not
            // a RuntimeException, so assertThrows tells the two apart.
            RuntimeException onMain = assertThrows(RuntimeException.class, () -> idleUntil(() -> false));
            assertSame(boom, onMain.getCause());
        } finally {
            ConfigManager.INSTANCE.setDebuggable(false);
        }
    }
}
