package com.telnevex.iorder.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtils {

    /**
     * Wraps e in an unchecked exception carrying msg, for `throw ExceptionUtils.covertToRunTime(..)`.
     */
    public static RuntimeException covertToRunTime(String msg, Exception e) {
        return new RuntimeException(msg, e);
    }

    /**
     * The exception's message, or its class's simple name when it has none.
     */
    public static String getMessage(Exception e) {
        String msg = e.getMessage();
        if (msg == null || msg.length() == 0) {
            msg = e.getClass().getSimpleName();
        }
        return msg;
    }

    /**
     * The full stack trace (with causes) as text.
     */
    public static String print(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }
}
