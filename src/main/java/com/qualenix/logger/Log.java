/*
 * Static logging facade that passes every call to LogF, adding an empty string as the first
 * argument and holding no state of its own. The int level constants are meant for logThrowable,
 * logStackTrace and logLines, and flush and isReady expose LogF's buffering and readiness.
 */
package com.qualenix.logger;

/**
 * 日志工具
 */

public class Log {
    /**
     * Values from VERBOSE = 2 up to ASSERT = 7 are handed unchanged to the level-taking methods.
     */
    public static final int VERBOSE = 2;
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;
    public static final int ASSERT = 7;

    /**
     * The varargs array is passed through as-is, so any joining of the pieces happens in LogF.
     */
    public static void e(String tag, String... args) {
        LogF.e("", tag, args);
    }

    public static void v(String tag, String... args) {
        LogF.v("", tag, args);
    }

    public static void i(String tag, String... args) {
        LogF.i("", tag, args);
    }

    public static void d(String tag, String... args) {
        LogF.d("", tag, args);
    }

    public static void w(String tag, String... args) {
        LogF.w("", tag, args);
    }

    public static void w(String tag, String msg, Throwable tr) {
        LogF.w("", tag, msg, tr);
    }

    public static void e(String tag, String msg, Throwable tr) {
        LogF.e("", tag, msg, tr);
    }

    public static void eThrowable(String tag, Throwable throwable) {
        LogF.eThrowable("", tag, throwable);
    }

    public static void logThrowable(int level, String tag, Throwable throwable) {
        LogF.logThrowable("", level, tag, throwable);
    }

    public static void eStackTrace(String tag, StackTraceElement[] stackTrace) {
        LogF.eStackTrace("", tag, stackTrace);
    }

    public static void logStackTrace(int level, String tag, StackTraceElement[] stackTrace) {
        LogF.logStackTrace("", level, tag, stackTrace);
    }

    public static void eLines(String tag, String content) {
        LogF.eLines("", tag, content);
    }

    /**
     * Sends the content to LogF.logStr with the chosen level, rather than to an eLines-style
     * routine.
     */
    public static void logLines(int level, String tag, String content) {
        LogF.logStr("", level, tag, content);
    }

    public static String getStackTraceString(Throwable tr) {
        return LogF.getStackTraceString(tr);
    }

    public static void flush() {
        LogF.flush();
    }

    public static boolean isReady() {
        return LogF.isReady();
    }
}
