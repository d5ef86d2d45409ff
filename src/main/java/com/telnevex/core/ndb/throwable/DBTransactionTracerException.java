/*
 * Wraps a list of strings as an unchecked exception's stack trace, with one frame per string in
 * list order.
 */
package com.telnevex.core.ndb.throwable;

import java.util.List;

public class DBTransactionTracerException extends RuntimeException {

    private StackTraceElement[] mStackTraceElements;

    public DBTransactionTracerException(List<String> stackTraceElements) {
        StackTraceElement[] stackTraceElements1 = new StackTraceElement[stackTraceElements.size()];
        int i = 0;
        for (String e : stackTraceElements) {
            stackTraceElements1[i++] = new StackTraceElement(e, "", "", 0);
        }
        mStackTraceElements = stackTraceElements1;
        setStackTrace(mStackTraceElements);
    }

    /**
     * Returns the stored array itself rather than a copy, so callers share it.
     */
    @Override
    public StackTraceElement[] getStackTrace() {
        return mStackTraceElements;
    }
}
