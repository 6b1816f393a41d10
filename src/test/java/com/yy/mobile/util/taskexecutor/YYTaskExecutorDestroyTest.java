/*
 * Checks that destroy shuts down both pools and that later submissions run nothing and only log
 * errors.
 */
package com.yy.mobile.util.taskexecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;

/** destroy() leaves the pools null for good, so this class runs in a JVM of its own (pom.xml). */
@RunWith(RobolectricTestRunner.class)
public class YYTaskExecutorDestroyTest {

    @Test
    public void destroyShutsBothPoolsAndLaterTasksOnlyLogAnError() throws Exception {
        List<String> ran = new CopyOnWriteArrayList<>();
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        Logger.setLogger(YYTaskExecutorTest.logInto(new CopyOnWriteArrayList<>(), errors));
        // Taken before destroy, since afterwards the pools are null and only these references can
        // show the shutdown.
        ThreadPoolExecutor cpu = YYTaskExecutor.getNormalThreadPool();
        ThreadPoolExecutor io = YYTaskExecutor.getIOThreadPool();
        YYTaskExecutor.destroy();
        assertTrue(cpu.isShutdown() && io.isShutdown());

        Runnable task = () -> ran.add("task");
        YYTaskExecutor.execute(task);
        YYTaskExecutor.execute(task, YYTaskExecutor.TaskType.IO);
        // Together the two submissions and the removal log exactly two errors and run no task; the
        // 100 ms sleep gives a wrongly started task time to show up.
        YYTaskExecutor.removeTask(task);
        Thread.sleep(100);
        assertEquals(0, ran.size());
        assertEquals(2, errors.size());
        Logger.setLogger(null);
    }
}
