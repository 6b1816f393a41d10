/*
 * Runs tasks on a pool whose waiting tasks sit in an unbounded priority queue. execute wraps each
 * task in a FifoTask stamped from a shared counter, and the queue orders wrappers first by the
 * task's own comparison, then by stamp. remove finds a wrapper by the task inside it, and each
 * wrapper logs or rethrows what its task throws, according to the strategy fixed at construction.
 */
package com.yy.mobile.util.taskexecutor;

import android.support.annotation.NonNull;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A pool on a priority queue: queued tasks leave in the order of their own compareTo, and tasks
 * that compare as equal leave in the order in which they were added.
 */
public class FifoPriorityThreadPoolExecutor extends ThreadPoolExecutor {

    private static final String TAG = "FifoPriorityThreadPool";

    private static final long KEEP_ALIVE_SECONDS = 60;

    public enum UncaughtThrowableStrategy {
        THROW,
        LOG
    }

    private final AtomicLong mOrdering = new AtomicLong();
    private final UncaughtThrowableStrategy mUncaughtThrowableStrategy;

    public FifoPriorityThreadPoolExecutor(int corePoolSize, int maximumPoolSize,
                                          UncaughtThrowableStrategy uncaughtThrowableStrategy,
                                          final String threadNamePrefix) {
        super(corePoolSize, maximumPoolSize, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
                new PriorityBlockingQueue<Runnable>(), new ThreadFactory() {
                    // incrementAndGet numbers threads from 1, so prefix p gives p1, p2 and so on;
                    // it is atomic because threads may be created from several submitting threads
                    // at once.
                    private final AtomicInteger mThreadNumber = new AtomicInteger();

                    @Override
                    public Thread newThread(@NonNull Runnable r) {
                        return new Thread(r, threadNamePrefix + mThreadNumber.incrementAndGet());
                    }
                });
        mUncaughtThrowableStrategy = uncaughtThrowableStrategy;
    }

    @Override
    public void execute(Runnable command) {
        super.execute(new FifoTask(command, mOrdering.getAndIncrement()));
    }

    /**
     * Takes the given task, as it was handed to execute, out of the queue.
     */
    @Override
    public boolean remove(Runnable task) {
        for (Runnable queued : getQueue()) {
            // The queue holds only FifoTask wrappers, so the match is on the wrapped task, by
            // identity; a task a thread has already taken is no longer queued and gives false.
            if (((FifoTask) queued).mTask == task) {
                return super.remove(queued);
            }
        }
        return false;
    }

    /**
     * Accepts a core above the current maximum, as Android's pool does, by raising the maximum
     * with it.
     */
    @Override
    public void setCorePoolSize(int corePoolSize) {
        // The maximum must rise first because ThreadPoolExecutor rejects a core above its maximum:
        // with maximum 4, a call with 6 sets the maximum to 6, then the core.
        if (corePoolSize > getMaximumPoolSize()) {
            setMaximumPoolSize(corePoolSize);
        }
        super.setCorePoolSize(corePoolSize);
    }

    private class FifoTask implements Runnable, Comparable<FifoTask> {

        private final Runnable mTask;
        private final long mOrder;

        FifoTask(Runnable task, long order) {
            mTask = task;
            mOrder = order;
        }

        @SuppressWarnings("unchecked")
        @Override
        public int compareTo(FifoTask other) {
            // A negative result sends this wrapper out of the queue first; when the tasks are
            // equal or offer no comparison, stamps 3 and 5 put 3 first.
            int result = mTask instanceof Comparable && other.mTask instanceof Prioritized
                    ? ((Comparable<Prioritized>) mTask).compareTo((Prioritized) other.mTask) : 0;
            return result != 0 ? result : Long.compare(mOrder, other.mOrder);
        }

        @Override
        public void run() {
            try {
                mTask.run();
            } catch (Throwable t) {
                if (mUncaughtThrowableStrategy == UncaughtThrowableStrategy.THROW) {
                    // This compiles without a throws clause because the try body can throw only
                    // unchecked ones; the worker thread then ends.
                    throw t;
                }
                Logger.error(TAG, "Request threw uncaught throwable", t);
            }
        }
    }
}
