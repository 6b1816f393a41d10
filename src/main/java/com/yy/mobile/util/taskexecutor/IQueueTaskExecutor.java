/*
 * Tasks take a delay in milliseconds, an optional callback and an optional priority, and
 * removeTask takes back a pending task.
 */
package com.yy.mobile.util.taskexecutor;

/**
 * Runs its tasks one at a time, in the order they were added.
 */
public interface IQueueTaskExecutor {
    void execute(Runnable task, long delayMillis);

    void execute(Runnable task, long delayMillis, int priority);

    void execute(Runnable task, Runnable callback, long delayMillis);

    void execute(Runnable task, Runnable callBack, long delayMillis, int priority);

    void removeTask(Runnable task);
}
