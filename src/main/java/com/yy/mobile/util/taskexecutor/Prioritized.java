/*
 * Lets a task state its urgency to the comparison in FifoPriorityThreadPoolExecutor's FifoTask.
 */
package com.yy.mobile.util.taskexecutor;

public interface Prioritized {
    /**
     * A lower value is the more urgent one.
     */
    int getPriority();
}
