/*
 * Times how long a thread waits between beginStart and beginEnd of a database transaction, warning
 * past 6000 ms and reporting an error past 10000 ms. beginStart pushes the caller onto the
 * beginning deque, starts the TracerRunner clock and raises the caller's count. beginEnd stops the
 * clock and moves the caller to the running deque, and end pops that deque and lowers the count.
 * Each thread calls these three in that order.
 */
package com.telnevex.core.ndb;

import com.telnevex.core.app.ApplicationUtils;
import com.telnevex.core.ndb.throwable.DBTransactionTracerException;
import com.telnevex.core.utils.ObjectUtils;
import com.qualenix.logger.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

/**
 *
 * 跟踪数据库的beginTransaction，超过设定的时间是报警
 *
 * please call beginStart and beginEnd methord warp begin transaction code. for make a track in class, 
 * it will be report error when locked openDatabase timeout,please call end method between
 * transaction.
 *
 */
public final class DatabaseTransactionTracer {

    private static final String TAG = DatabaseTransactionTracer.class.getSimpleName();

    private static final DatabaseTransactionTracer INSTANCE = new DatabaseTransactionTracer();

    private DatabaseTransactionCounter mCounter = new DatabaseTransactionCounter();

    /**
     * Snapshot of the constructing thread and its stack, so it must be created on the thread being
     * tracked.
     */
    private final static class ThreadInfo{
        Thread mThread = Thread.currentThread();
        StackTraceElement[] mStartedStackTrace = mThread.getStackTrace();

        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ThreadInfo that = (ThreadInfo) o;
            return ObjectUtils.equals(mThread, that.mThread) &&
                    Arrays.equals(mStartedStackTrace, that.mStartedStackTrace);
        }

        public int hashCode() {
            return ObjectUtils.hash(mThread, mStartedStackTrace);
        }
    }

    /**
     * Threads that called beginStart but not yet beginEnd, newest first; they are listed as
     * waiters in an error report.
     */
    private LinkedBlockingDeque<ThreadInfo> mBeginningThreadInfo = new LinkedBlockingDeque<ThreadInfo>();

    /**
     * Threads past beginEnd and before end, newest first; the head is the thread named when a
     * begin is slow.
     */
    private LinkedBlockingDeque<ThreadInfo> mRunningThreadInfo = new LinkedBlockingDeque<ThreadInfo>();

    private TracerRunner mTracerRunner = new TracerRunner();

    private DatabaseTransactionTracer() {
    }

    public static DatabaseTransactionTracer getInstance() {
        return INSTANCE;
    }

    /**
     * call in begin transaction method for end
     */
    void beginEnd() {
        // Any thread's beginEnd stops the current trace, even while other threads still wait in
        // the beginning deque.
        mTracerRunner.traceEnd();
        // Removes the most recently pushed entry of the calling thread, so every beginEnd needs
        // an earlier beginStart on the same thread.
        for (ThreadInfo info : mBeginningThreadInfo) {
            if (info.mThread == Thread.currentThread()) {
                mBeginningThreadInfo.remove(info);
                break;
            }
        }
        // The new ThreadInfo records the stack at this point, which a report later prints as the
        // begin transaction trace.
        mRunningThreadInfo.push(new ThreadInfo());
    }

    /**
     * call in begin transaction method for start
     */
    void beginStart() {
        mBeginningThreadInfo.push(new ThreadInfo());
        mTracerRunner.traceStart();
        mCounter.addAndGet();
    }

    public void success() {

    }

    /**
     * call in finally method in transaction finish
     */
    public void end() {
        // pop removes the newest running entry and throws NoSuchElementException on an empty
        // deque, so end needs a prior beginEnd.
        mRunningThreadInfo.pop();
        mCounter.subAndGet();
    }

    private void reportAndLogErrorMsg(ThreadInfo runningInfo) {
        List<String> reportContentList = new ArrayList<String>();

        logEMsg(reportContentList, TAG, "locked thread begin transaction stack trace");
        logEStackTrace(reportContentList, TAG, runningInfo.mStartedStackTrace);

        logEMsg(reportContentList, TAG, "locked thread current stack trace");
        logEStackTrace(reportContentList, TAG, runningInfo.mThread.getStackTrace());

        int i = 1;
        for (ThreadInfo threadInfo : mBeginningThreadInfo) {
            logEMsg(reportContentList, TAG, "wait unlock thread info #" + (i++));
            logEStackTrace(reportContentList, TAG, threadInfo.mThread.getStackTrace());
        }


        // Each message and stack goes to the log and also, in the same order, into the reported
        // exception.
        ApplicationUtils.reportError(new DBTransactionTracerException(reportContentList));
    }

    private void logEStackTrace(List<String> list, String tag, StackTraceElement[] stackTrace) {
        Log.eStackTrace(tag, stackTrace);
        String stackTraceContent = parseStackTrace(stackTrace);
        list.add(tag + " " + stackTraceContent);
    }

    private String parseStackTrace(StackTraceElement[] stackTrace) {
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement elem : stackTrace) {
            sb.append(elem.toString());
            sb.append("\n");
        }
        return sb.toString();
    }

    private void logEMsg(List<String> list, String tag, String msg) {
        Log.e(tag, msg);
        list.add(tag + " " + msg);
    }

    enum TraceState{
        WAIT, END, BUSY;
    }

    class TracerRunner implements Runnable {
        /**
         * volatile because traceStart and traceEnd write these from caller threads while run reads
         * them.
         */
        private volatile TraceState mState = TraceState.WAIT;
        private volatile long traceStartMills;

        private int mErrorTimeoutMills = 10000;
        private int mWarnTimeoutMills = 6000;

        void traceStart() {

            // BUSY means an earlier beginStart is still being timed, so the clock keeps its first
            // start time instead of restarting.
            if (mState == TraceState.BUSY) return;
            mState = TraceState.BUSY;

            traceStartMills = System.currentTimeMillis();

            runNow();
        }

        private void runNow() {
            // Removes any earlier posting of this runner before posting it again, so a delayed
            // poll is replaced rather than doubled.
            ApplicationUtils.removeCallback(this);
            ApplicationUtils.post(this);
        }

        void traceEnd() {
            // Only BUSY becomes END; in WAIT the posted run finds nothing to do.
            if (mState == TraceState.BUSY) {
                mState = TraceState.END;
            }
            runNow();
        }

        /**
         * END resets to WAIT and stops polling; BUSY checks the timeout and re-posts itself with a
         * 999 ms delay until an error is reported.
         */
        public void run() {
            if (isBeginEnd()) {
                mState = TraceState.WAIT;
            } else if (mState == TraceState.BUSY) {
                if (!tryErrorOrWarnOnTimeout())
                    ApplicationUtils.postDelayed(this, 999);
            }
        }

        private boolean tryErrorOrWarnOnTimeout() {
            ThreadInfo runningInfo = mRunningThreadInfo.peek();
            if (runningInfo != null) {
                // With the clock started at t=0, a poll at 7000 ms logs a warning and keeps
                // polling. A poll at 10001 ms reports the error and stops polling, and the state
                // stays BUSY until traceEnd.
                long speedMills = (System.currentTimeMillis() - traceStartMills);
                if (speedMills > mErrorTimeoutMills) {
                    reportAndLogErrorMsg(runningInfo);
                    return true;
                } else if (speedMills > mWarnTimeoutMills) {
                    Log.w(TAG,
                            "database is lock in thread (" + runningInfo.mThread.getName() + "," +
                                    runningInfo.mThread.getId() + ") " +
                                    "than " + speedMills + " mills, begin count(" + mCounter.get(runningInfo.mThread) + ").");
                }
            }
            return false;
        }

        private boolean isBeginEnd() {
            return TraceState.END == mState;
        }
    }
}
