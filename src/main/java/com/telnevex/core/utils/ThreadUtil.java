package com.telnevex.core.utils;

public class ThreadUtil {

    /**
     * Sleeps, keeping the thread's interrupt flag when interrupted.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
