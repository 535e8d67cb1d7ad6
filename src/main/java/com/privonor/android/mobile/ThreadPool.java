/*
 * Owns the background executor for one billing client: a cached pool that creates threads on
 * demand and reuses idle ones. Every thread is named with a process-wide counter and marked
 * daemon.
 */
package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Background executor of one billing client: a cached pool of daemon threads. Once shut down it
 * cannot be reused.
 */
@AnyThread
final class ThreadPool {
    /**
     * Static, so thread numbers keep rising across all ThreadPool instances, and two clients never
     * produce the same thread name.
     */
    @NonNull
    private static final AtomicInteger threadCounter = new AtomicInteger();

    @NonNull
    private final ExecutorService executorService = Executors.newCachedThreadPool(runnable -> {
        final Thread thread = new Thread(runnable, "privonor-billing-" + threadCounter.incrementAndGet());
        // Daemon threads do not keep the JVM alive, so pending SDK work cannot block process exit.
        thread.setDaemon(true);
        return thread;
    });

    ThreadPool() {
    }

    @NonNull
    ExecutorService getExecutorService() {
        return executorService;
    }
}
