package com.telnevex.iorder.utils;

/**
 * One progress entry of the catalogue sync (SynDBUtil.syn2Local): the message to show, and
 * whether the step it tells of failed.
 */
public class SynDbLog {

    private final String msg;
    private final boolean error;

    public SynDbLog(String msg) {
        this(msg, false);
    }

    public SynDbLog(String msg, boolean error) {
        this.msg = msg;
        this.error = error;
    }

    public String getMsg() {
        return msg;
    }

    public boolean isError() {
        return error;
    }

    @Override
    public String toString() {
        return msg;
    }
}
