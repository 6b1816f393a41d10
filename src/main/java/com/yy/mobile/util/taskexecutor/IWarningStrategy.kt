/*
 * Callbacks for a pool monitor: one when a task is submitted, with the pool and its running tasks,
 * one for a periodic scan of running tasks, and one after a task finishes.
 */
package com.yy.mobile.util.taskexecutor

import java.util.concurrent.ThreadPoolExecutor

interface IWarningStrategy {
    fun monitorQueueWhenAddRunnable(threadPoolExecutor: ThreadPoolExecutor,
                                executingRunnableCache: Map<Runnable, YYTaskExecutor.ExecutorRunnable>)

    fun poolingExecutingQueue(executingRunnableCache: Map<Runnable, YYTaskExecutor.ExecutorRunnable>)

    fun monitorExecutedRunnable(runnable: YYTaskExecutor.ExecutorRunnable)
}
