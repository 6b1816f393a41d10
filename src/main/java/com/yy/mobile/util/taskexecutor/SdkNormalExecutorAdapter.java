/*
 * Limits how many submitted tasks run at once on YYTaskExecutor and queues the rest in submission
 * order. execute wraps each task and appends it to the queue, and executeNext hands the head to
 * YYTaskExecutor only while the active count is below the limit. Each wrapper calls onTaskFinished
 * when it ends, which frees a slot and starts the next queued task.
 */
package com.yy.mobile.util.taskexecutor;

import com.yy.mobile.config.ConfigManager;
import com.yy.mobile.util.utils.StringUtils;

import java.util.ArrayList;
import java.util.concurrent.Executor;

/**
 * sdk 独立的 并发控制
 */
public class SdkNormalExecutorAdapter implements Executor {
    private static final int MAX_CONCURRENCY_TASKS = 5;

    /**
     * 等待提交的Task
     */
    private ArrayList<ProtoRunnable> mRunnablesToPost = new ArrayList<>();
    private volatile int mCurrentActiveTasks = 0;
    private int mMaxConcurrencyTasks;
    private String mSdkDes;

    public SdkNormalExecutorAdapter(int maxConcurrencyTasks, String sdkDes) {
        mMaxConcurrencyTasks = maxConcurrencyTasks;
        mSdkDes = sdkDes;
        // A limit of zero or less falls back to 5, so new SdkNormalExecutorAdapter(0, null) allows
        // 5 concurrent tasks under the default tag.
        if (mMaxConcurrencyTasks <= 0) {
            mMaxConcurrencyTasks = MAX_CONCURRENCY_TASKS;
        }
        if (StringUtils.isEmpty(mSdkDes)) {
            mSdkDes = "SdkNormalExecutorAdapter";
        }
    }

    @Override
    public void execute(Runnable task) {
        synchronized (this) {
            mRunnablesToPost.add(new ProtoRunnable(task));
        }
        executeNext();
    }

    private void onTaskFinished(ProtoRunnable runnable) {
        synchronized (this) {
            --mCurrentActiveTasks;
        }
        executeNext();
    }


    private void executeNext() {
        ProtoRunnable myRunnable = null;

        // The slot is reserved inside the lock, so two callers racing for the last free slot
        // cannot both take it.
        synchronized (this) {
            // 空闲的线程比较多
            if (mCurrentActiveTasks < mMaxConcurrencyTasks && mRunnablesToPost.size() > 0) {
                myRunnable = mRunnablesToPost.get(0);
                mRunnablesToPost.remove(0);

                if (null != myRunnable)
                    ++mCurrentActiveTasks;
            }
        }

        if (null != myRunnable) {
            // Dispatch happens after the lock is released, so the adapter's monitor is not held
            // while YYTaskExecutor accepts the task.
            YYTaskExecutor.execute(myRunnable);
        }
    }

    private class ProtoRunnable implements Runnable {

        private Runnable mRunnable;

        public ProtoRunnable(Runnable runnable) {
            mRunnable = runnable;
        }

        @Override
        public void run() {

            try {
                if (mRunnable != null) {
                    mRunnable.run();
                }
                // The slot is released before the debug log, so the next queued task is started
                // without waiting for logging.
                onTaskFinished(this);
                if (ConfigManager.INSTANCE.isDebuggable() && mRunnable != null) {
                    synchronized (SdkNormalExecutorAdapter.this) {
                        Logger.info(mSdkDes, "onTaskFinished:" + mRunnable + "  RunnablesToPost" + mRunnablesToPost.size());
                    }
                }
            } catch (Throwable e) {
                // A failing task still frees its slot and starts the next one before the throwable
                // is rethrown to the running thread.
                onTaskFinished(this);
                Logger.info(mSdkDes, "onTaskFinished:" + mRunnable + " error:" + e);
                throw e;
            }
        }

    }
}
