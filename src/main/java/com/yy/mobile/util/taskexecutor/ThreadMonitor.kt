/*
 * Forwards monitoring events for the normal and IO pools to a strategy chosen per pool. Each pool
 * defaults to its own DefaultWarningStrategy, so their queue limits grow independently. Either
 * strategy can be swapped at runtime through BasicConfigBuilder.apply().
 */
package com.yy.mobile.util.taskexecutor

import java.util.concurrent.ThreadPoolExecutor

object ThreadMonitor {
    private const val TAG = "ThreadMonitor"

    var normalWarningStrategy : IWarningStrategy = DefaultWarningStrategy()

    var ioWarningStrategy : IWarningStrategy = DefaultWarningStrategy()

    fun monitorQueueWhenAddRunnableForNormal(threadPoolExecutor: ThreadPoolExecutor, executingRunnableCache: Map<Runnable, YYTaskExecutor.ExecutorRunnable>) {
        normalWarningStrategy.monitorQueueWhenAddRunnable(threadPoolExecutor, executingRunnableCache)
    }

    /**
     * Finished-task checks go only to the normal strategy. This object has no IO variant, so
     * ioWarningStrategy never receives monitorExecutedRunnable.
     */
    fun monitorExecutedRunnable(runnable: YYTaskExecutor.ExecutorRunnable) {
        normalWarningStrategy.monitorExecutedRunnable(runnable)
    }

    fun poolingExecutingQueueForNormal(executingRunnableCache: Map<Runnable, YYTaskExecutor.ExecutorRunnable>) {
        normalWarningStrategy.poolingExecutingQueue(executingRunnableCache)
    }

    fun monitorQueueWhenAddRunnableForIO(threadPoolExecutor: ThreadPoolExecutor, executingRunnableCache: Map<Runnable, YYTaskExecutor.ExecutorRunnable>) {
        ioWarningStrategy.monitorQueueWhenAddRunnable(threadPoolExecutor, executingRunnableCache)
    }

    fun poolingExecutingQueueForIO(executingRunnableCache: Map<Runnable, YYTaskExecutor.ExecutorRunnable>) {
        ioWarningStrategy.poolingExecutingQueue(executingRunnableCache)
    }
}
