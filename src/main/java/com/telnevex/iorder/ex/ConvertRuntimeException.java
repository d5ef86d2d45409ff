/*
 * Unchecked wrapper whose message is its own text followed by the wrapped throwable's message, and
 * whose stack trace is taken from that throwable instead of its own.
 */
package com.telnevex.iorder.ex;

public class ConvertRuntimeException extends RuntimeException {

    private String msg;
    private Throwable target;

    public ConvertRuntimeException(String msg, Throwable target) {
        this.msg = msg;
        this.target = target;
    }

    @Override
    public String getMessage() {
        // The target must be non-null, because both this method and getStackTrace dereference it.
        return msg + "，TargetMessage: " + target.getMessage();
    }

    @Override
    public StackTraceElement[] getStackTrace() {
        return target.getStackTrace();
    }

    public Throwable getTarget() {
        return target;
    }
}
