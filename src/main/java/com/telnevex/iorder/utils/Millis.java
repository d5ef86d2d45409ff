/*
 * Millisecond durations built from SECOND, e.g. HALF_DAY = 24 × 3,600,000 / 2 = 43,200,000.
 */
package com.telnevex.iorder.utils;

public class Millis {
    public static final long SECOND = 1000;
    public static final long MINUTE = SECOND * 60;
    public static final long HALF_MINUTE = MINUTE / 2;
    public static final long HOUR = MINUTE * 60;
    public static final long HALF_HOUR = HOUR / 2;
    public static final long HALF_DAY = 24 * HOUR / 2;
    public static final long DAY = 24 * HOUR;
}
