/*
 * Formats an exception as its class, its message and one entry per stack frame, each followed by a
 * "<br/>" break.
 */
package com.telnevex.iorder.ui;

public class UtilExceptionSerializableUtil {

    public static String serializable(Exception exception) {
        StringBuilder stringBuffer = new StringBuilder();

        StackTraceElement[] stackTraceElements = exception.getStackTrace();

        // Class.toString adds a "class " prefix before the name, and a null message appears as
        // "null".
        stringBuffer.append(exception.getClass());
        stringBuffer.append(":");
        stringBuffer.append(exception.getMessage());
        stringBuffer.append("<br/>");

        for (StackTraceElement t : stackTraceElements) {
            stringBuffer.append(t);
            stringBuffer.append("<br/>");
        }

        return stringBuffer.toString();
    }

}
