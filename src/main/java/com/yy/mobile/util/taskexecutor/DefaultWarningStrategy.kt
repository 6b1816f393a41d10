/*
 * Default warning policy that writes to Logger when a pool's queue grows too long or a task runs
 * past a threshold in milliseconds. Runtimes come from each ExecutorRunnable's starTime and
 * endTime, and traces come from its stackTraceElements. The queue limit is mutable, so each
 * instance keeps its own rising limit.
 */
package com.yy.mobile.util.taskexecutor

import com.yy.mobile.util.utils.TextUtils

import java.util.concurrent.ThreadPoolExecutor

open class DefaultWarningStrategy(
        private var warningQueueSize: Int = RuntimeCompat.calculateBestThreadCount() * 2,

        /**
         * ms
         */
        private var warningExecutingRuntime: Int = 1000,

        /**
         * ms
         */
        private var warningExecutedRunTime: Int = 1000,
) : IWarningStrategy {

    companion object {
        const val TAG = "ThreadMonitor"
    }

    /**
     * Runs when a task is added. If the queue is over the limit, it logs every running task and
     * then raises the limit to 1.25 times the current size, truncated. For example, a queue of 17
     * over a limit of 16 sets the new limit to 21. Warnings therefore repeat only after further
     * growth, and the limit never falls.
     */
    override fun monitorQueueWhenAddRunnable(threadPoolExecutor: ThreadPoolExecutor, executingRunnableCache: Map<Runnable, YYTaskExecutor.ExecutorRunnable>) {
        val size = threadPoolExecutor.queue.size
        if (size > warningQueueSize) {
            Logger.warn(TAG, "monitorQueueWhenAddRunnableForNormal threadPoolExecutor queue.size = $size")
            executingRunnableCache.entries.forEach {
                val runtime = System.currentTimeMillis() - it.value.starTime
                Logger.warn(TAG, "executing runnable = ${it.value}, runtime = $runtime")
                Logger.warn(TAG, "trace : ${TextUtils.formatStackTrace(it.value.stackTraceElements)}")
            }
            warningQueueSize = (size + size * 0.25).toInt()
        }
    }

    /**
     * Measures the time since each cached task started and logs only the tasks running longer than
     * warningExecutingRuntime.
     */
    override fun poolingExecutingQueue(executingRunnableCache: Map<Runnable, YYTaskExecutor.ExecutorRunnable>) {
        executingRunnableCache.entries.forEach {
            val runtime = System.currentTimeMillis() - it.value.starTime
            if (runtime > warningExecutingRuntime) {
                Logger.warn(TAG, "executing runnable = ${it.value}, runtime = $runtime")
                Logger.warn(TAG, "trace : ${TextUtils.formatStackTrace(it.value.stackTraceElements)}")
            }
        }
    }

    override fun monitorExecutedRunnable(runnable: YYTaskExecutor.ExecutorRunnable) {
        // A zero timestamp means the start or end was not recorded, so no runtime can be computed.
        if (runnable.starTime == 0L || runnable.endTime == 0L) {
            return
        }
        val runtime = runnable.endTime - runnable.starTime
        if (runtime > warningExecutedRunTime) {
            Logger.warn(TAG, "executed runnable = $runnable, runtime = $runtime")
            Logger.warn(TAG, "trace : ${TextUtils.formatStackTrace(runnable.stackTraceElements)}")
        }
    }
}
