/*
 * Keeps one process-wide offset between a server-supplied clock and the local clock. update stores
 * the offset under a shared lock, and the readers add it to the local time. Until update has
 * stored a positive server time, currentTimeMillis falls back to the plain local clock.
 */
package com.telnevex.core.remote;

import java.util.Calendar;

public class HostTime {
    private static final Object mLock = new Object();
    private static Calendar dayOfStart = Calendar.getInstance();

    private static long server_time;
    private static long local_time;
    private static long split_time;

    static void update(Long time) {
        synchronized (mLock) {
            server_time = time;
            local_time = System.currentTimeMillis();
            // For example, a server time of 1000500 and a local time of 1000000 give an offset of
            // 500, which is added to every later local reading.
            split_time = server_time - local_time;
        }
    }

    public static long currentTimeMillis() {
        long host = currentHostTimeMillis();
        return host > 0 ? host : System.currentTimeMillis();
    }

    public static long currentHostTimeMillis() {
        if (server_time > 0) {
            synchronized (mLock) {
                return System.currentTimeMillis() + split_time;
            }
        }
        return -1;
    }

    /**
     * Synchronized because the shared Calendar is changed. Clearing it and setting only year,
     * month and day returns midnight of the current host day in the default time zone.
     */
    public static synchronized long currentDayStartMillis() {
        long hostTime = currentTimeMillis();
        dayOfStart.setTimeInMillis(hostTime);
        int y = dayOfStart.get(Calendar.YEAR);
        int m = dayOfStart.get(Calendar.MONTH);
        int d = dayOfStart.get(Calendar.DAY_OF_MONTH);
        dayOfStart.clear();
        dayOfStart.set(y, m, d);
        return dayOfStart.getTimeInMillis();
    }
}
