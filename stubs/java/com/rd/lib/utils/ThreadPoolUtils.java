/*
 * Stand-in for ThreadPoolUtils of the vendor's utility library (not available here): one shared
 * background executor.
 */
package com.rd.lib.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPoolUtils {
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public static void execute(Runnable task) {
        executor.execute(task);
    }
}
