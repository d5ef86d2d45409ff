/*
 * Crash handler that writes a throwable's stack trace to the log and sends an error report with
 * the process name, thread name and app version from a single background thread. It waits a
 * second, flushes the log and then passes the crash on to the default handler that was in place
 * before it. The static helpers turn throwables into text or log lines.
 */
package com.telnevex.core.app;

import android.os.Handler;

import com.telnevex.core.apphelper.AppHelper;
import com.telnevex.core.config.Config;
import com.telnevex.core.utils.IOUtils;
import com.telnevex.core.utils.StringUtil;
import com.telnevex.core.utils.TagRunnable;
import com.telnevex.core.utils.ThreadFactoryUtil;
import com.telnevex.iorder.utils.ExceptionUtils;
import com.qualenix.logger.Log;
import com.qualenix.logger.LogServiceHelper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.ExecutorService;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
    Thread.UncaughtExceptionHandler handler;
    Handler uiHandler;
    private ExecutorService mExecutorService;

    public ExceptionHandler() {
        // Captured at construction, so it is the default handler that was installed before this
        // one; uncaughtException calls it last.
        this.handler = Thread.getDefaultUncaughtExceptionHandler();
        uiHandler = new Handler();
        // A single worker, so reports queue and run one at a time away from the crashing thread.
        mExecutorService = ThreadFactoryUtil.createSingle(ExceptionHandler.class, true, 1);
    }

    @Override
    public void uncaughtException(final Thread thread, final Throwable ex) {
        String msg = ExceptionUtils.print(ex);

        Log.eLines("ExceptionHandler", msg);

        String curProcessName = ExApplication.get().getCurProcessName();
        // The header uses HTML font tags and goes in front of the stack trace in the report body.
        String sb = "异常进程：<font color='blue'>" + curProcessName + "(" + thread.getName() +
                ") </font>\n应用版本：<font color='blue'>" + Config.VERSION_NAME + "</font>" + " \n";
        final String reportMsg = sb + msg;

        TagRunnable<String> runnable = new TagRunnable<String>() {
            @Override
            public void run() {
                try {
                    AppHelper.reportError("发生异常了，请与管理员联系", reportMsg);

                } catch (Exception e) {
                }
            }
        };
        runnable.setTag(reportMsg);
        mExecutorService.execute(runnable);
        // Gives the queued report a second to go out before the default handler ends the process.
        try {
            Thread.sleep(1000);
        } catch (Exception e) {
        }

        // Flushes buffered log lines before the delegated handler may end the process.
        LogServiceHelper.flush();

        handler.uncaughtException(thread, ex);
    }

    public static void report(Throwable ex) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        ex.printStackTrace(pw);
        pw.flush();
        sw.toString();
        IOUtils.closeQuietly(sw);
        IOUtils.closeQuietly(pw);
    }

    /**
     * Never returns null: a null throwable gives "null", and a message StringUtil counts as empty
     * gives the simple class name, so new IllegalStateException() yields "IllegalStateException".
     */
    public static String getMessage(Throwable throwable) {
        if (throwable == null) {
            return "null";
        }
        String message = throwable.getMessage();
        if (StringUtil.isEmpty(message)) {
            return throwable.getClass().getSimpleName();
        }
        return message;
    }

    public static String print(Throwable ex) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        ex.printStackTrace(pw);
        pw.flush();
        String errMsg = sw.toString();
        pw.close();
        return errMsg;
    }

    /**
     * Logs each line of str trimmed, skipping lines StringUtil counts as empty; a null str logs
     * nothing.
     */
    public static void logStr(String tag, String str) {
        if (str != null) {
            String[] ss = str.split("\n");
            for (String s : ss) {
                if (StringUtil.isNotEmpty(s)) {
                    Log.e(tag, s.trim());
                }
            }
        }
    }

    /**
     * Splits the full stack trace like logStr does, but blank lines are logged as well.
     */
    public static void log(String tag, Throwable ex) {
        String[] split = print(ex).split("\n");
        for (String s : split) {
            Log.e(tag, s.trim());
        }
    }
}
