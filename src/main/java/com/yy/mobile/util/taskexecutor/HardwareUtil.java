/*
 * Returns the value of RuntimeCompat.calculateBestThreadCount as the CPU core count.
 */
package com.yy.mobile.util.taskexecutor;

public class HardwareUtil {
    public static int getCpuCoreCount() {
        return RuntimeCompat.calculateBestThreadCount();
    }
}
