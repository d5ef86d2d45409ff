package com.telnevex.core.utils;

import android.os.Handler;
import android.os.Message;

/**
 * Sends a message to a handler; a null handler is ignored.
 */
public class HandlerUtil {

    public static void send(Handler handler, int what) {
        send(handler, what, null);
    }

    public static void send(Handler handler, int what, Object obj) {
        if (handler == null) {
            return;
        }
        Message msg = handler.obtainMessage(what, obj);
        handler.sendMessage(msg);
    }
}
