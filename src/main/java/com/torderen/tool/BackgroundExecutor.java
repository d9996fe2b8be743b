package com.torderen.tool;

import android.app.Activity;

import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Holds a single ThreadPoolExecutor, sized to the number of available processors,
 * whose worker threads report uncaught exceptions to analytics.
 */
public final class BackgroundExecutor {

    /**
     * Static, so the handler in every worker reports against the most recent Activity; initialize
     * replaces it on every call, even when the instance already exists.
     */
    private static Activity activity;
    private static BackgroundExecutor instance;

    /** Stores the Activity used for reporting and creates the instance if necessary. */
    public static void initialize(Activity activity) {
        BackgroundExecutor.activity = activity;
        // Only the first call builds the pool; later calls just swap the Activity.
        if (instance == null) {
            instance = new BackgroundExecutor();
        }
    }

    private final ThreadPoolExecutor executor;

    private BackgroundExecutor() {
        final int cores = Runtime.getRuntime().availableProcessors();
        final ThreadFactory defaultFactory = Executors.defaultThreadFactory();
        // Core and maximum size are both the processor count, and the queue is unbounded, so extra
        // work waits in the queue instead of adding threads.
        executor = new ThreadPoolExecutor(
                cores,
                cores,
                300L,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(),
                new ThreadFactory() {
                    @Override
                    public Thread newThread(final Runnable r) {
                        // The default factory still creates and names the thread; the worker sets
                        // its own priority, and the uncaught exception handler is added.
                        Thread thread = defaultFactory.newThread(new Runnable() {
                            @Override
                            public void run() {
                                android.os.Process.setThreadPriority(1);
                                r.run();
                            }
                        });
                        thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                            @Override
                            public void uncaughtException(Thread t, Throwable e) {
                                // Report the failure of a worker thread to analytics
                                AnalyticsTools.reportException(activity,
                                        e instanceof Exception ? (Exception) e : new RuntimeException(e), true);
                            }
                        });
                        return thread;
                    }
                }
        );
    }
}
