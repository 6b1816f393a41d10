package com.yy.mobile.util.taskexecutor;

public class RuntimeCompat {
    /**
     * The number of cores the runtime reports, at least 1.
     */
    public static int calculateBestThreadCount() {
        return Math.max(1, Runtime.getRuntime().availableProcessors());
    }
}
