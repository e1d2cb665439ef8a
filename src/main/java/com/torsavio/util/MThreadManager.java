/*
 * Keeps one shared cached thread pool for background work. run hands the task over and returns
 * immediately.
 */
package com.torsavio.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台任务共用的线程池
 */
public class MThreadManager {
    private static MThreadManager threadManager;

    /**
     * A cached pool reuses idle threads and starts a new one when none is free, so tasks never
     * wait in a queue and the thread count has no cap.
     */
    private final ExecutorService mPool = Executors.newCachedThreadPool();

    public static synchronized MThreadManager getInstant() {
        if (threadManager == null) {
            threadManager = new MThreadManager();
        }
        return threadManager;
    }

    public void run(Runnable runnable) {
        mPool.execute(runnable);
    }
}
