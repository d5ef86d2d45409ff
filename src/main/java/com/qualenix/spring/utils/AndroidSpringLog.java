package com.qualenix.spring.utils;

import android.util.Log;

/**
 * Log of the start-up scan. Messages go to the listener when one is set, else to the Android log;
 * debug messages are written only in dev mode.
 */
public class AndroidSpringLog {

    private static final String TAG = "AndroidSpring";
    private static volatile AndroidSpringLogListener sListener;
    private static volatile boolean sDebug = false;

    public static void listen(AndroidSpringLogListener listener) {
        sListener = listener;
    }

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    public static void w(String msg) {
        w(msg, null);
    }

    public static void w(String msg, Throwable e) {
        AndroidSpringLogListener listener = sListener;
        if (listener != null && listener.w(msg, e)) {
            return;
        }
        Log.w(TAG, msg, e);
    }

    public static void d(String msg) {
        if (!sDebug) {
            return;
        }
        AndroidSpringLogListener listener = sListener;
        if (listener != null && listener.d(msg, null)) {
            return;
        }
        Log.d(TAG, msg);
    }
}
