/*
 * Reads the processor count afresh on each call; the runtime may report changes over time.
 */
package com.yy.mobile.util.taskexecutor;

public class RuntimeCompat {
    /**
     * The number of cores the runtime reports, which is never below 1.
     */
    public static int calculateBestThreadCount() {
        return Runtime.getRuntime().availableProcessors();
    }
}
