/*
 * Runs Runnables on two priority thread pools, CPU and IO, either at once or after a delay, with
 * an optional callback on the main thread; it also posts work to the main thread directly or for
 * when its queue goes idle. Each submission is wrapped in a pooled ExecutorRunnable that carries
 * the task, callback, priority and type, and delayed submissions wait on the main-thread Handler
 * before they are queued. Four concurrent maps track each task key as it moves from pending to
 * executing. This lets removeTask cancel work that has not started yet, and lets a timer pass
 * running work to ThreadMonitor. A serial queue executor chains tasks one at a time through the
 * same CPU pool, and destroy shuts both pools down.
 */
package com.yy.mobile.util.taskexecutor;

import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;
import android.os.Process;
import android.support.annotation.NonNull;
import android.util.Log;

import com.yy.mobile.config.BasicConfigBuilder;
import com.yy.mobile.config.ConfigManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * <p>Java线程池</p>
 *
 * <pre>
 * 1. execute(task) // 直接在线程池执行
 * 2. execute(task,delayMillis) // 延迟执行
 * 3. execute(task,callbackInUIThread) // 执行后回调
 * 4. execute(task,callbackInUIThread,delayMillis) // 延迟执行后回调
 * </pre>
 *
 * <p>使用FifoPriorityThreadPoolExecutor,保证同一优先级的任务按照添加顺序执行
 */
public class YYTaskExecutor {

    private static final String TAG = "YYTaskExecutor";

    //java线程优先级范围1-10，优先级大时很容易独占CPU，导致低优先级线程饥饿
    //android线程优先级范围-20~19，会更准确控制CPU调度,大优先级线程不容易独占CPU
    /**
     * 对CPU很敏感的任务
     */
    public final static int THREAD_PRIORITY_HIGH = 0;
    /**
     * UI绘制相关优先级,必须快速处理的任务
     */
    public final static int THREAD_WORK_PRIORITY = 5;
    /**
     * 普通优先级的task
     */
    public final static int THREAD_PRIORITY_NORMAL = 5;
    /**
     * 比较耗时的task
     */
    public final static int THREAD_PRIORITY_LOW = 14;
    /**
     * background线程优先级，任务执行的默认优先级
     */
    public final static int THREAD_PRIORITY_BACKGROUND = 10;

    /**
     * 线程命名前缀
     */
    public final static String NORMAL_THREAD_PREFIX = "YYTaskCPU-";
    /**
     * Both prefixes are passed to the pool constructors below, one per pool.
     */
    public final static String IO_THREAD_PREFIX = "YYTaskIO-";

    /**
     * The ordinal is stored in ExecutorRunnable.taskType, so NORMAL is 0 and IO is 1, and any
     * stored value other than NORMAL's ordinal is routed to the IO pool.
     */
    public enum TaskType {
        NORMAL,
        IO;
    }

    private static final int CORE_SIZE = RuntimeCompat.calculateBestThreadCount();
    /**
     * Both pools share these sizes: a CORE_SIZE of 8 gives 4 core and 12 maximum threads, 3 gives
     * 1 and 4, and 1 or less gives 1 and 1.
     */
    private static final int DEFAULT_POOL_CORE_SIZE = CORE_SIZE <= 1 ? 1 : CORE_SIZE / 2;
    private static final int DEFAULT_POOL_MAX_SIZE = CORE_SIZE <= 1 ? 1 : CORE_SIZE + CORE_SIZE / 2;

    /**
     * Maps a delayed task to the main-thread Runnable that will submit it, so removeTask can
     * cancel it before the delay ends; access is guarded by locking the map itself.
     */
    private static final HashMap<Runnable, Runnable> sDelayExecutorRunnableCache = new HashMap<>();
    /**
     * Pending maps: a task key stays here from submission until its wrapper starts, when run moves
     * it into the matching executing map; removeTask reads these to pull queued work out of a
     * pool.
     */
    private static final Map<Runnable, ExecutorRunnable> sCPUExecutorRunnableCache = new ConcurrentHashMap<>();
    private static final Map<Runnable, ExecutorRunnable> sIOExecutorRunnableCache = new ConcurrentHashMap<>();
    /**
     * Executing maps hold tasks currently inside task.run(); the YYPoolDebug timer hands them to
     * ThreadMonitor.
     */
    private static final Map<Runnable, ExecutorRunnable> sCPUExecutingRunnableCache = new ConcurrentHashMap<>();
    private static final Map<Runnable, ExecutorRunnable> sIOExecutingRunnableCache = new ConcurrentHashMap<>();
    /**
     * Idle-time main-thread tasks keyed by the caller's Runnable, guarded by locking this map.
     */
    private static final Map<Runnable, CustomIdleHandler> sMainThreadIdleRunnableCache = new HashMap<>();

    /**
     * 冷启动开始加载标记
     */
    public static boolean isColdLoading = true;

    /**
     * 是否开启全部监控
     */
    public static boolean isTrackOpen = false;

    /**
     * Debuggable builds use the THROW strategy and other builds use LOG; the two pools differ only
     * in name prefix and in the core-thread timeout set below.
     */
    private static FifoPriorityThreadPoolExecutor sThreadPool = new FifoPriorityThreadPoolExecutor(
            DEFAULT_POOL_CORE_SIZE,
            DEFAULT_POOL_MAX_SIZE,
            ConfigManager.INSTANCE.isDebuggable()
                    ? FifoPriorityThreadPoolExecutor.UncaughtThrowableStrategy.THROW
                    : FifoPriorityThreadPoolExecutor.UncaughtThrowableStrategy.LOG,
            NORMAL_THREAD_PREFIX
    );
    private static FifoPriorityThreadPoolExecutor sIOThreadPool = new FifoPriorityThreadPoolExecutor(
            DEFAULT_POOL_CORE_SIZE,
            DEFAULT_POOL_MAX_SIZE,
            ConfigManager.INSTANCE.isDebuggable()
                    ? FifoPriorityThreadPoolExecutor.UncaughtThrowableStrategy.THROW
                    : FifoPriorityThreadPoolExecutor.UncaughtThrowableStrategy.LOG,
            IO_THREAD_PREFIX
    );

    /**
     * One Handler on the main looper serves callbacks, delayed submission and the debug rethrows.
     */
    private static volatile HandlerEx sMainThreadHandler = new HandlerEx("MainThreadHandler", Looper.getMainLooper());

    /**
     * Filled lazily by isMainThread from the main Looper.
     */
    private static Thread sMainThread = null;

    static {
        // 允许核心线程超时
        sIOThreadPool.allowCoreThreadTimeOut(true);
        // A single thread named YYPoolDebug passes both executing maps to ThreadMonitor, first
        // after 40 seconds and then 30 seconds after each pass ends; destroy does not stop it.
        ScheduledThreadPoolExecutor s = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
            @Override
            public Thread newThread(@NonNull Runnable r) {
                return new Thread(r, "YYPoolDebug");
            }
        });
        s.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                ThreadMonitor.INSTANCE.poolingExecutingQueueForNormal(YYTaskExecutor.sCPUExecutingRunnableCache);
                ThreadMonitor.INSTANCE.poolingExecutingQueueForIO(YYTaskExecutor.sIOExecutingRunnableCache);
            }
        }, 40, 30, TimeUnit.SECONDS);
    }

    public static ThreadPoolExecutor getIOThreadPool() {
        return sIOThreadPool;
    }
    public static ThreadPoolExecutor getNormalThreadPool() {
        return sThreadPool;
    }

    /**
     * Changes only the CPU pool; the IO pool keeps DEFAULT_POOL_CORE_SIZE.
     */
    public static void setNormalCorePoolSize(int corePoolSize) {
        sThreadPool.setCorePoolSize(corePoolSize);
    }

    /**
     * Returns a new builder on each call; nothing here keeps or reads it.
     */
    public static BasicConfigBuilder getConfig() {
        return new BasicConfigBuilder();
    }

    /**
     * The convenience overloads all reach the five-argument execute; unless given, the delay is 0,
     * the callback null, the type NORMAL and the requested priority THREAD_PRIORITY_BACKGROUND.
     */
    public static void execute(Runnable task) {
        execute(task, 0);
    }
    public static void execute(Runnable task, TaskType taskType) {
        execute(task, 0, THREAD_PRIORITY_BACKGROUND, taskType);
    }

    public static void execute(Runnable task, long delayMillis) {
        execute(task, null, delayMillis, THREAD_PRIORITY_BACKGROUND, TaskType.NORMAL);
    }

    public static void execute(Runnable task, long delayMillis, int priority) {
        execute(task, null, delayMillis, priority, TaskType.NORMAL);
    }

    public static void execute(Runnable task, long delayMillis, int priority, TaskType taskType) {
        execute(task, null, delayMillis, priority, taskType);
    }

    public static void execute(Runnable task, Runnable callbackInMainThread, long delayMillis) {
        execute(task, callbackInMainThread, delayMillis, THREAD_PRIORITY_BACKGROUND, TaskType.NORMAL);
    }

    public static void execute(Runnable task, Runnable callbackInMainThread) {
        execute(task, callbackInMainThread, 0);
    }

    public static void execute(Runnable task, Runnable callbackInMainThread, long delayMillis, int thePriority) {
        execute(task, callbackInMainThread, delayMillis, thePriority, TaskType.NORMAL);
    }

    /**
     * Normalizes the arguments and fills a pooled wrapper, then either submits it now or posts a
     * main-thread Runnable that submits it after delayMillis. A null task is ignored and a
     * negative delay counts as zero.
     */
    public static void execute(Runnable task, Runnable callbackInMainThread, long delayMillis, int thePriority, TaskType taskType) {
        if (task == null) {
            return;
        }
        if (delayMillis < 0) {
            delayMillis = 0;
        }
        // After this step the priority is 10 only for negative input and 0 otherwise: -3 becomes
        // 10, 0 stays 0, and 5 or 10 becomes 0.
        if (thePriority < 0) {
            // 负数优先级统一设为background
            thePriority = THREAD_PRIORITY_BACKGROUND;
        } else if (thePriority > 0) {
            // 正数优先级统一设为0
            thePriority = THREAD_PRIORITY_HIGH;
        }
        final int priority = thePriority;
        //从对象池获取
        ExecutorRunnable theExecutorRunnable = ExecutorRunnable.obtain();
        if (theExecutorRunnable == null) {
            theExecutorRunnable = new ExecutorRunnable() {
                // Inside this body, task, priority, taskType and callBack resolve to the wrapper's
                // own inherited fields and not to the enclosing method's locals, so a recycled
                // instance runs whatever values were stored in it last.
                @Override
                public void run() {
                    try {
                        // Android process priorities are niceness values where lower is favored,
                        // so 0 is scheduled ahead of 10 (background).
                        Process.setThreadPriority(priority);
                        starTime = System.currentTimeMillis();
                        // 这里保证释放顺序，先释放未执行的再保存正在执行队列，保证中间没有空隙，即不需要同步
                        if (taskType == TaskType.NORMAL.ordinal()) {
                            sCPUExecutorRunnableCache.remove(task);
                            sCPUExecutingRunnableCache.put(task, this);
                        } else {
                            sIOExecutorRunnableCache.remove(task);
                            sIOExecutingRunnableCache.put(task, this);
                        }
                        // The callback is posted only when run returns normally; a task that
                        // throws skips it.
                        task.run();
                        if (taskType == TaskType.NORMAL.ordinal()) {
                            sCPUExecutingRunnableCache.remove(task);
                        } else {
                            sIOExecutingRunnableCache.remove(task);
                        }
                        endTime = System.currentTimeMillis();
                        if (callBack != null) {
                            getMainThreadHandler().post(callBack);
                        }
                    } catch (final Throwable t) {
                        // On failure the key is cleared from both maps of its type and the error
                        // is logged; in debuggable builds it is also rethrown on the main thread
                        // so it surfaces there instead of staying inside the pool.
                        if (taskType == TaskType.NORMAL.ordinal()) {
                            sCPUExecutorRunnableCache.remove(task);
                            sCPUExecutingRunnableCache.remove(task);
                        } else {
                            sIOExecutorRunnableCache.remove(task);
                            sIOExecutingRunnableCache.remove(task);
                        }
                        Logger.error(TAG, "execute error one:", t);
                        if (ConfigManager.INSTANCE.isDebuggable()) {
                            getMainThreadHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    throw new RuntimeException(getStackTraceString(t), t);
                                }
                            });
                        }
                    } finally {
                        // Pool threads are reused, so a thread raised to 0 is put back to 10
                        // before it takes its next task.
                        if (priority != THREAD_PRIORITY_BACKGROUND) {
                            try {
                                Process.setThreadPriority(THREAD_PRIORITY_BACKGROUND);
                            } catch (Throwable t) {
                                Logger.error(TAG, " error ignore: ", t);
                            }
                        }
                        // endTime is set again here so the monitor sees it on the failure path
                        // too; recycle comes last because it clears task and callBack and returns
                        // the wrapper to the free list.
                        endTime = System.currentTimeMillis();
                        ThreadMonitor.INSTANCE.monitorExecutedRunnable(this);
                        recycle();
                    }
                }
            };
        }
        final ExecutorRunnable executorRunnable = theExecutorRunnable;
        // Every field is written on each submission because a recycled wrapper still holds its
        // previous taskType and stackTraceElements, which reset leaves untouched.
        executorRunnable.taskType = taskType.ordinal();
        executorRunnable.task = task;
        executorRunnable.callBack = callbackInMainThread;
        executorRunnable.priority = priority;
        // Records the submitting thread's call stack on the wrapper that is later passed to
        // ThreadMonitor.
        executorRunnable.stackTraceElements = Thread.currentThread().getStackTrace();
        if (delayMillis > 0) {
            // 延时执行
            Runnable delayExecutorRunnable = new Runnable() {
                @Override
                public void run() {
                    synchronized (sDelayExecutorRunnableCache) {
                        sDelayExecutorRunnableCache.remove(task);
                    }
                    // Resolves to the private execute(ExecutorRunnable) overload, which is more
                    // specific than execute(Runnable), so the wrapper is queued as it is and not
                    // wrapped a second time.
                    execute(executorRunnable);
                }
            };
            synchronized (sDelayExecutorRunnableCache) {
                sDelayExecutorRunnableCache.put(task, delayExecutorRunnable);
            }
            postToMainThread(delayExecutorRunnable, delayMillis);
        } else {
            execute(executorRunnable);
        }
    }

    /**
     * Registers the wrapper in the pending map of its type before handing it to the pool, so the
     * remove in run finds the entry it has to move. If the pool has been shut down the task is not
     * queued; an exception from the pool is logged and, in debuggable builds, rethrown on the main
     * thread.
     */
    private static void execute(final ExecutorRunnable task) {
        if (task == null || task.task == null) {
            return;
        }
        try {
            if (task.taskType == TaskType.NORMAL.ordinal()) {
                if (!sThreadPool.isShutdown()) {
                    // Keyed by the caller's Runnable, so submitting the same Runnable twice before
                    // it starts leaves only the newer wrapper in the map.
                    sCPUExecutorRunnableCache.put(task.task, task);
                    ThreadMonitor.INSTANCE.monitorQueueWhenAddRunnableForNormal(getNormalThreadPool(), sCPUExecutingRunnableCache);
                    sThreadPool.execute(task);
                }
            } else {
                if (!sIOThreadPool.isShutdown()) {
                    sIOExecutorRunnableCache.put(task.task, task);
                    ThreadMonitor.INSTANCE.monitorQueueWhenAddRunnableForIO(getIOThreadPool(), sIOExecutingRunnableCache);
                    sIOThreadPool.execute(task);
                }
            }
        } catch (final Throwable e) {
            if (ConfigManager.INSTANCE.isDebuggable()) {
                getMainThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        throw new RuntimeException(getStackTraceString(e), e);
                    }
                });
            }
            Logger.error(TAG, " execute error two:", e);
        }
    }

    /**
     * Cancels a task wherever it still waits: the delayed-submit post, direct or idle posts of the
     * same Runnable to the main thread, and the CPU and IO pool queues. A task already inside run
     * keeps running, because run has already taken it out of the pending map.
     */
    public static void removeTask(Runnable task) {
        if (task == null) {
            return;
        }
        // 从延时队列中删除
        Runnable delayExecutorRunnable;
        synchronized (sDelayExecutorRunnableCache) {
            delayExecutorRunnable = sDelayExecutorRunnableCache.remove(task);
        }
        if (delayExecutorRunnable != null) {
            //调用全局handler移除，不需要同步
            getMainThreadHandler().removeCallbacks(delayExecutorRunnable);
        }
        // 从待执行中移除
        Runnable executorCPURunnable = sCPUExecutorRunnableCache.remove(task);
        removeRunnableFromMainThread(task);
        if (executorCPURunnable != null) {
            // 这里保证中间没有空隙，即不需要同步
            sCPUExecutingRunnableCache.remove(task);
            // 从线程池中移除
            try {
                if (sThreadPool != null) {
                    // ThreadPoolExecutor.remove takes the wrapper out of the pool's queue only if
                    // it has not started; the same holds for the IO pool below.
                    sThreadPool.remove(executorCPURunnable);
                }
            } catch (Throwable e) {
                Logger.error(TAG, " error ignore: ", e);
            }
        }
        // 从待执行中移除
        Runnable executorIORunnable = sIOExecutorRunnableCache.remove(task);
        if (executorIORunnable != null) {
            // 这里保证中间没有空隙，即不需要同步
            sIOExecutingRunnableCache.remove(task);
            // 从线程池中移除
            try {
                if (sIOThreadPool != null) {
                    sIOThreadPool.remove(executorIORunnable);
                }
            } catch (Throwable e) {
                Logger.error(TAG, " error ignore: ", e);
            }
        }
    }

    /**********************************************单线程执行**********************/

    public static IQueueTaskExecutor createAQueueExcuter() {
        // Each call returns an independent serial queue, so tasks from different queues can still
        // run in parallel on the pool.
        return new QueueRunnableExecutor();
    }

    /********************************************在主线程中执行***********************************************/

    public static void postToMainThread(Runnable task) {
        postToMainThread(task, 0);
    }

    /**
     * A null task is ignored; a delay of 0 posts to the end of the main message queue.
     */
    public static void postToMainThread(Runnable task, long delayMillis) {
        if (task == null) {
            return;
        }
        getMainThreadHandler().postDelayed(task, delayMillis);
    }

    /********************************************在主线程中执行（空闲时执行）***********************************************/

    public static void postIdleRunnableToMainThread(Runnable runnable) {
        // The Runnable runs once on the main thread, either when the queue is idle or after 10
        // seconds, whichever comes first. Registering the same Runnable again replaces its cache
        // entry, so removeRunnableFromMainThread stops only the latest handler.
        CustomIdleHandler idleHandler = new CustomIdleHandler(runnable);
        synchronized (sMainThreadIdleRunnableCache) {
            sMainThreadIdleRunnableCache.put(runnable, idleHandler);
        }
        idleHandler.post();
    }

    /**
     * Also called by removeTask, so one call cancels both direct and idle main-thread posts of the
     * task.
     */
    public static void removeRunnableFromMainThread(Runnable task) {
        if (task == null) {
            return;
        }
        getMainThreadHandler().removeCallbacks(task);
        CustomIdleHandler idleHandler = null;
        synchronized (sMainThreadIdleRunnableCache) {
            idleHandler = sMainThreadIdleRunnableCache.remove(task);
        }
        if (idleHandler != null) {
            idleHandler.stop();
        }
    }

    /**
     * Pooled wrapper run by both pools: it carries the caller's task, callback, priority and type
     * and orders itself by priority. Free instances form a singly linked list through mNext,
     * holding at most MAX_POOL_SIZE entries.
     */
    public static abstract class ExecutorRunnable implements Runnable, Prioritized, Comparable<Prioritized> {

        /**
         * 对象池最大个数
         */
        private static final int MAX_POOL_SIZE = 100;

        private static final Object sPoolSync = new Object();

        public static int sPoolSize = 0;
        private static ExecutorRunnable sPool;
        private ExecutorRunnable mNext;
        public Runnable task;
        public Runnable callBack;
        public int priority;
        /**
         * 1 为 IO
         */
        public int taskType;
        public StackTraceElement[] stackTraceElements;
        public long starTime;
        public long endTime;

        /**
         * Pops the head of the free list under sPoolSync, or returns null when the list is empty
         * so that the caller allocates.
         */
        public static ExecutorRunnable obtain() {
            synchronized (sPoolSync) {
                if (sPool != null) {
                    ExecutorRunnable m = sPool;
                    sPool = m.mNext;
                    m.mNext = null;
                    sPoolSize--;
                    return m;
                }
            }
            return null;
        }

        @Override
        public int getPriority() {
            return priority;
        }

        @Override
        public int hashCode() {
            return priority;
        }

        @Override
        public int compareTo(Prioritized loadTask) {
            // A lower priority value compares as smaller. For example, this=10 against other=0
            // gives 10, so in natural ascending order high (0) sorts ahead of background (10).
            // The subtraction cannot overflow while priorities are only 0 or 10.
            return priority - loadTask.getPriority();
        }

        /**
         * Leaves taskType, stackTraceElements and the timestamps as they are; execute overwrites
         * the first two on each reuse and run sets the timestamps.
         */
        private void reset() {
            task = null;
            callBack = null;
            priority = THREAD_PRIORITY_BACKGROUND;
        }

        /**
         * Pushes this wrapper onto the free list; when 100 are already pooled, the wrapper is left
         * for garbage collection.
         */
        void recycle() {
            reset();
            synchronized (sPoolSync) {
                if (sPoolSize < MAX_POOL_SIZE) {
                    mNext = sPool;
                    sPool = this;
                    sPoolSize++;
                }
            }
        }
    }

    private static HandlerEx getMainThreadHandler() {
        return sMainThreadHandler;
    }

    /**
     * Caches the main Looper's thread on first use and compares it with the calling thread by
     * identity.
     */
    public static boolean isMainThread() {
        Thread current = Thread.currentThread();
        if (sMainThread == null) {
            Looper looper = Looper.getMainLooper();
            if(looper != null){
                sMainThread = looper.getThread();
            }
        }
        return sMainThread == current;
    }

    /**
     * 在主线程空闲时执行任务，最迟10秒后由handler强制执行，两者谁先触发就取消另一个。
     */
    private static class CustomIdleHandler implements MessageQueue.IdleHandler {

        private Runnable mRunnable;

        // 通过反射取主线程的消息队列
        private static final MessageQueue sMainThreadQueue = (MessageQueue) ReflectionHelper.getFieldValue(Looper.getMainLooper(), "mQueue");
        /**
         * A separate Handler for the 10-second fallback, so removeCallbacks on it affects only
         * fallback posts.
         */
        private static final Handler sHandler = new HandlerEx("IdleHandler", Looper.getMainLooper());
        private static final long RUNNABLE_DELAY_TIME = 10000;//10秒

        /**
         * Fallback path: it runs on the main thread after the delay and unregisters the idle
         * handler first, so the Runnable does not run a second time.
         */
        private final Runnable mPostRunnable = new Runnable() {
            @Override
            public void run() {

                // 移除idleapi
                if (sMainThreadQueue != null) {
                    sMainThreadQueue.removeIdleHandler(CustomIdleHandler.this);
                }
                mRunnable.run();
                synchronized (sMainThreadIdleRunnableCache) {
                    sMainThreadIdleRunnableCache.remove(mRunnable);
                }
            }
        };

        CustomIdleHandler(Runnable runnable) {
            mRunnable = runnable;
        }

        /**
         * Returning false makes MessageQueue drop this idle handler after one call, so the
         * Runnable runs once per post.
         */
        @Override
        public boolean queueIdle() {
            // 空闲回调先触发时取消延时任务
            sHandler.removeCallbacks(mPostRunnable);
            mRunnable.run();
            synchronized (sMainThreadIdleRunnableCache) {
                sMainThreadIdleRunnableCache.remove(mRunnable);
            }
            return false;
        }

        /**
         * Schedules the fallback before registering the idle callback; if the reflected queue is
         * null, it throws an Error and schedules nothing.
         */
        public void post() {
            if (sMainThreadQueue != null) {
                // 10秒后，从handler抢占任务
                sHandler.postDelayed(mPostRunnable, RUNNABLE_DELAY_TIME);
                // 注册主线程空闲回调
                sMainThreadQueue.addIdleHandler(this);
            } else {
                throw new Error("CustomIdleHandler main thread queue is null!");
            }
        }

        /**
         * Undoes both registrations; each call does nothing if its path has already fired.
         */
        public void stop() {
            if (sMainThreadQueue != null) {
                sMainThreadQueue.removeIdleHandler(this);
                // 从待执行列表移除
                sHandler.removeCallbacks(mPostRunnable);
            }
        }
    }

    /**
     * Serial executor over the global CPU pool. mTasks keeps the arrival order,
     * mQueueExecutorRunnables maps each task to its wrapper, and mRunning lets only one wrapper be
     * submitted at a time; the instance monitor guards all three.
     */
    private static class QueueRunnableExecutor implements IQueueTaskExecutor {

        private ArrayList<Runnable> mTasks = new ArrayList<Runnable>();

        private Map<Runnable, QueueExecutorRunnable> mQueueExecutorRunnables = new HashMap<>();

        private boolean mRunning = false;

        /**
         * Submits the head of mTasks if nothing is running. mRunning stays true until the
         * submitted wrapper finishes or is removed, so calls in between return without doing
         * anything.
         */
        private void executeNext() {
            QueueExecutorRunnable runnableToRun = null;
            synchronized (QueueRunnableExecutor.this) {
                if (mRunning) {
                    return;
                }
                if (mTasks.size() > 0) {
                    runnableToRun = mQueueExecutorRunnables.get(mTasks.get(0));
                    runnableToRun.submitted = true;
                    mRunning = true;
                }
            }
            if (runnableToRun != null) {
                // Called outside the lock; the public execute wraps this again in a pooled
                // ExecutorRunnable of type NORMAL and normalizes the delay and priority there.
                YYTaskExecutor.execute(runnableToRun, null, runnableToRun.delayMillis, runnableToRun.priority);
            }
        }

        @Override
        public void execute(Runnable task, long delayMillis) {

            execute(task, delayMillis, THREAD_PRIORITY_BACKGROUND);
        }

        @Override
        public void execute(Runnable task, long delayMillis, int priority) {

            execute(task, null, delayMillis, priority);
        }

        @Override
        public void execute(Runnable task, final Runnable callback, long delayMillis) {

            execute(task, callback, delayMillis,THREAD_PRIORITY_BACKGROUND);
        }

        /**
         * A null task is ignored. Adding a Runnable that is still waiting and not yet submitted
         * moves it to the tail and replaces its wrapper, so it runs once with the newest callback,
         * delay and priority.
         */
        @Override
        public void execute(Runnable task, final Runnable callBack, long delayMillis, int priority) {

            if (task == null) {
                return;
            }
            final QueueExecutorRunnable executorRunnable = new QueueExecutorRunnable() {
                @Override
                public void run() {

                    // The wrapper leaves the queue as soon as it starts, so removeTask called
                    // during the run finds nothing and leaves mRunning alone.
                    synchronized (QueueRunnableExecutor.this) {
                        mTasks.remove(this.task);
                        mQueueExecutorRunnables.remove(this.task);
                    }
                    try {
                        this.task.run();
                    } catch (Throwable t) {
                        // A task that throws still frees the queue for the next one; its callback
                        // is not posted.
                        synchronized (QueueRunnableExecutor.this) {
                            mRunning = false;
                        }
                        executeNext();
                        throw t;
                    }

                    // mRunning is cleared before the callback is posted and before executeNext
                    // runs, otherwise executeNext would return without submitting the next task.
                    synchronized (QueueRunnableExecutor.this) {
                        mRunning = false;
                    }

                    if (this.callBack != null) {
                        getMainThreadHandler().post(this.callBack);
                    }
                    executeNext();
                }
            };

            executorRunnable.task = task;
            executorRunnable.callBack = callBack;
            executorRunnable.delayMillis = delayMillis;
            executorRunnable.priority = priority;
            synchronized (QueueRunnableExecutor.this) {
                mTasks.remove(task);
                mTasks.add(task);
                mQueueExecutorRunnables.put(task, executorRunnable);
            }
            executeNext();
        }

        @Override
        public void removeTask(Runnable task) {

            if (task == null) {
                return;
            }

            QueueExecutorRunnable executorRunnable = null;
            synchronized (QueueRunnableExecutor.this) {
                mTasks.remove(task);
                executorRunnable = mQueueExecutorRunnables.remove(task);
                if (executorRunnable != null && executorRunnable.submitted) {
                    // The head was handed on but has not started, so nothing is running any more.
                    mRunning = false;
                }
            }
            if (executorRunnable != null) {
                // The global executor keys this work by the wrapper and not by the caller's
                // Runnable, so the wrapper is what gets cancelled; the next waiting task is then
                // started.
                YYTaskExecutor.removeTask(executorRunnable);
                executeNext();
            }
        }
    }

    private static abstract class QueueExecutorRunnable extends ExecutorRunnable {

        /**
         * The delay passed to the global executor when this wrapper becomes the queue head.
         */
        long delayMillis;

        // Set once the wrapper has been handed to the global executor as the queue's head.
        boolean submitted;

    }

    /**
     * 销毁
     */
    public synchronized static void destroy() {
        // shutdown lets already queued work finish but refuses new submissions; the field is then
        // set to null, so getNormalThreadPool and getIOThreadPool return null afterwards.
        if (sThreadPool != null) {
            try {
                sThreadPool.shutdown();
            } catch (Exception e) {
                Logger.error(TAG, "Empty Catch on destroy", e);
            }
            sThreadPool = null;
        }
        if (sIOThreadPool != null) {
            try {
                sIOThreadPool.shutdown();
            } catch (Exception e) {
                Logger.error(TAG, "Empty Catch on destroy", e);
            }
            sIOThreadPool = null;
        }
    }

    /**
     * A Runnable that carries one untyped argument, stored and returned through setArg and getArg.
     */
    public static abstract class RunnableEx implements Runnable {

        private Object mArg;

        public Object getArg() {
            return mArg;
        }

        public void setArg(Object arg) {
            mArg = arg;
        }
    }

    /**
     * Formats a throwable through android.util.Log for the debug rethrows on the main thread.
     */
    private static String getStackTraceString(Throwable t) {
        return Log.getStackTraceString(t);
    }
}
