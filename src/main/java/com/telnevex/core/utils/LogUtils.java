/*
 * Gates debug output on the public, mutable isPrint flag, sending debug text to the logger under a
 * fixed tag, and keeps one static timestamp that both markTime and printTime overwrite with the
 * current wall-clock milliseconds.
 */
package com.telnevex.core.utils;

import com.qualenix.logger.Log;

/**
 * Log Utility.
 */
public class LogUtils {
    public static final boolean SEND_EXCUSE_STATE_EMAIL = false;

    private static long st = 0;


    public static boolean isPrint = true;

    static public void log(String info) {
        if (isPrint) {
        }
    }

    static public void debug(String info) {
        if (isPrint) {
            Log.d("XGN", info);
        }
    }

    public static void log() {
        if (isPrint) {
        }
    }

    public static void sendExcuseStateEmail() {
        if (SEND_EXCUSE_STATE_EMAIL) {
        }
    }

    public static void markTime() {
        st = System.currentTimeMillis();
    }

    public static void printTime(String msg) {
        markTime();
    }
}
