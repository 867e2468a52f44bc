package com.alnoro.wrenda.commonlibrary.tools;

import android.os.AsyncTask;

/**
 * ThreadPool for callers that also run AsyncTasks.
 */
public class TaskExecutor extends ThreadPool {

    /**
     * Runs the task on the shared AsyncTask pool, so tasks do not wait for one another.
     */
    @SafeVarargs
    public static <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
