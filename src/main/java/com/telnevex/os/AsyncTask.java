package com.telnevex.os;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's own copy of the android.os.AsyncTask pattern: onPreExecute runs on the calling
 * thread, doInBackground on a worker thread, onProgressUpdate and onPostExecute on the main
 * thread. execute() runs tasks one after another on a shared serial queue; executeInMultiThread()
 * and executeOnExecutor(..) let tasks run side by side.
 * <p>
 * It declares no get() or cancel(): anonymous subclasses inside activities and dialogs call their
 * outer class's get(..) and cancel() unqualified, and members here would shadow them.
 */
public abstract class AsyncTask<Params, Progress, Result> {

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static final int CORE_POOL_SIZE = Math.max(2, Math.min(CPU_COUNT - 1, 4));
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
    private static final int KEEP_ALIVE_SECONDS = 30;

    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
        }
    };

    private static final Executor sThreadPoolExecutor;

    static {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE,
                KEEP_ALIVE_SECONDS, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(128),
                sThreadFactory);
        executor.allowCoreThreadTimeOut(true);
        sThreadPoolExecutor = executor;
    }

    private static final Executor sSerialExecutor = new SerialExecutor();

    private static Handler sMainHandler;

    private static final int STATE_PENDING = 0;
    private static final int STATE_RUNNING = 1;
    private static final int STATE_FINISHED = 2;

    private volatile int mState = STATE_PENDING;

    private static class SerialExecutor implements Executor {
        private final ArrayDeque<Runnable> mTasks = new ArrayDeque<>();
        private Runnable mActive;

        @Override
        public synchronized void execute(final Runnable r) {
            mTasks.offer(new Runnable() {
                @Override
                public void run() {
                    try {
                        r.run();
                    } finally {
                        scheduleNext();
                    }
                }
            });
            if (mActive == null) {
                scheduleNext();
            }
        }

        private synchronized void scheduleNext() {
            if ((mActive = mTasks.poll()) != null) {
                sThreadPoolExecutor.execute(mActive);
            }
        }
    }

    private static Handler mainHandler() {
        synchronized (AsyncTask.class) {
            if (sMainHandler == null) {
                sMainHandler = new Handler(Looper.getMainLooper());
            }
            return sMainHandler;
        }
    }

    public AsyncTask() {
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    protected void onProgressUpdate(Progress... values) {
    }

    /**
     * Runs the task on the shared serial queue: tasks started this way run one after another.
     */
    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> execute(Params... params) {
        return executeOnExecutor(sSerialExecutor, params);
    }

    /**
     * Runs the task on the shared thread pool, beside other tasks, without params.
     */
    public final void executeInMultiThread() {
        executeOnExecutor(sThreadPoolExecutor);
    }

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> executeOnExecutor(Executor exec, final Params... params) {
        if (mState != STATE_PENDING) {
            if (mState == STATE_RUNNING) {
                throw new IllegalStateException("Cannot execute task: the task is already running.");
            }
            throw new IllegalStateException("Cannot execute task: the task has already been executed "
                    + "(a task can be executed only once)");
        }
        mState = STATE_RUNNING;

        onPreExecute();

        exec.execute(new Runnable() {
            @Override
            public void run() {
                final Result result = doInBackground(params);
                mainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        mState = STATE_FINISHED;
                        onPostExecute(result);
                    }
                });
            }
        });
        return this;
    }

    /**
     * Called from doInBackground: hands the values to onProgressUpdate on the main thread.
     */
    @SafeVarargs
    protected final void publishProgress(final Progress... values) {
        if (mState == STATE_FINISHED) {
            return;
        }
        mainHandler().post(new Runnable() {
            @Override
            public void run() {
                onProgressUpdate(values);
            }
        });
    }
}
