package com.alnoro.wrenda.commonlibrary.tools;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The shared background executor for downloads and file work.
 */
public class ThreadPool {
    private static final Executor sharedExecutor = getNewThreadPoolExecutor(8);

    public static void execute(Runnable runnable) {
        sharedExecutor.execute(runnable);
    }

    /**
     * A pool of up to maxThreads threads; idle threads end after 30 seconds and extra tasks wait
     * in the queue.
     */
    public static Executor getNewThreadPoolExecutor(int maxThreads) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(maxThreads, maxThreads, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }
}
