/*
 * Builds fixed-size and single-thread executors whose threads all get the same daemon flag and
 * priority, with names formed from a base name and a counter.
 */
package com.telnevex.core.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Executors whose threads carry a name, a daemon flag and a priority.
 */
public class ThreadFactoryUtil {

    public static ExecutorService create(int threads, String name, boolean daemon, int priority) {
        return Executors.newFixedThreadPool(threads, factory(name, daemon, priority));
    }

    public static ExecutorService createSingle(Class<?> owner, boolean daemon, int priority) {
        return Executors.newSingleThreadExecutor(factory(owner.getSimpleName(), daemon, priority));
    }

    private static ThreadFactory factory(final String name, final boolean daemon, final int priority) {
        return new ThreadFactory() {
            // Each factory has its own counter, so every executor numbers its threads from 1: a
            // base of "Upload" gives Upload-1, Upload-2.
            private final AtomicInteger count = new AtomicInteger(1);

            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name + "-" + count.getAndIncrement());
                t.setDaemon(daemon);
                // Thread.setPriority throws IllegalArgumentException for values outside
                // MIN_PRIORITY to MAX_PRIORITY.
                t.setPriority(priority);
                return t;
            }
        };
    }
}
