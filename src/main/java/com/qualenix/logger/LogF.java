/*
 * Buffers log lines per module and writes them to daily files, while every line also goes straight
 * to logcat. logStr is the one path all the logging methods share: it splits the content into
 * lines, prints each to logcat, stamps them with one shared header and appends them to the
 * module's buffer in sBuffers. Until init sets sLogDir the buffers only grow up to a cap; after
 * that, an error or an oversized buffer makes writeBuffers run at once, and anything else arms one
 * delayed flush on a daemon thread. The static state is guarded by the LogF class lock.
 */
package com.qualenix.logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The logger under Log: every line goes to logcat, and once LogServiceHelper.init has named the
 * log folder, also to a daily file there, "&lt;prefix&gt;yyyy-MM-dd.log", or
 * "&lt;prefix&gt;&lt;module&gt;_yyyy-MM-dd.log" for a named module ("http"). Lines are buffered and
 * written within a second, at once for errors, and on flush().
 * <p>
 * The first argument of each method is the module ("" for the app's main log).
 */
public class LogF {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final int FLUSH_DELAY_MILLIS = 1000;
    /**
     * Cap on one module's buffered chars: before init it trims the oldest text, after init it
     * forces an early write.
     */
    private static final int MAX_BUFFER_CHARS = 16 * 1024;

    private static File sLogDir;
    private static String sPrefix = "";
    /**
     * One buffer per module key, with a null module stored as ""; insertion order is the order
     * files are written in.
     */
    private static final Map<String, StringBuilder> sBuffers = new LinkedHashMap<>();
    private static ScheduledExecutorService sFlusher;
    /**
     * True while a delayed flush is queued; writeBuffers clears it, so at most one flush task
     * waits at a time.
     */
    private static boolean sFlushScheduled = false;

    /**
     * Names the folder and file prefix; lines logged before this are written then.
     */
    static synchronized void init(File logDir, String prefix) {
        // Lines buffered before this call are not written here; they stay in sBuffers and go out
        // with the next write that logStr or flush triggers.
        sLogDir = logDir;
        sPrefix = prefix == null ? "" : prefix;
        if (sLogDir != null) {
            // The result is not checked; writeBuffers calls mkdirs again before each file is
            // opened.
            sLogDir.mkdirs();
        }
    }

    static synchronized File getLogDir() {
        return sLogDir;
    }

    static synchronized String getPrefix() {
        return sPrefix;
    }

    /**
     * True once a log folder is set.
     */
    public static synchronized boolean isReady() {
        return sLogDir != null;
    }

    public static void v(String module, String tag, String... args) {
        logStr(module, Log.VERBOSE, tag, join(args));
    }

    public static void d(String module, String tag, String... args) {
        logStr(module, Log.DEBUG, tag, join(args));
    }

    public static void i(String module, String tag, String... args) {
        logStr(module, Log.INFO, tag, join(args));
    }

    public static void w(String module, String tag, String... args) {
        logStr(module, Log.WARN, tag, join(args));
    }

    public static void e(String module, String tag, String... args) {
        logStr(module, Log.ERROR, tag, join(args));
    }

    public static void w(String module, String tag, String msg, Throwable tr) {
        // The message and each line of the trace end up as separate log lines, because logStr
        // splits on line breaks.
        logStr(module, Log.WARN, tag, msg + '\n' + getStackTraceString(tr));
    }

    public static void e(String module, String tag, String msg, Throwable tr) {
        logStr(module, Log.ERROR, tag, msg + '\n' + getStackTraceString(tr));
    }

    public static void eThrowable(String module, String tag, Throwable tr) {
        logThrowable(module, Log.ERROR, tag, tr);
    }

    public static void logThrowable(String module, int level, String tag, Throwable tr) {
        logStr(module, level, tag, getStackTraceString(tr));
    }

    public static void eStackTrace(String module, String tag, StackTraceElement[] stackTrace) {
        logStackTrace(module, Log.ERROR, tag, stackTrace);
    }

    public static void logStackTrace(String module, int level, String tag, StackTraceElement[] stackTrace) {
        StringBuilder sb = new StringBuilder();
        if (stackTrace != null) {
            for (StackTraceElement element : stackTrace) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                // Frames are written as a tab plus "at" plus the element, the same layout
                // printStackTrace uses; a null or empty array logs a single empty line.
                sb.append("\tat ").append(element);
            }
        }
        logStr(module, level, tag, sb.toString());
    }

    public static void eLines(String module, String tag, String content) {
        logStr(module, Log.ERROR, tag, content);
    }

    /**
     * Logs content at level; each of its lines becomes a line of its own.
     */
    public static void logStr(String module, int level, String tag, String content) {
        if (content == null) {
            content = "null";
        }
        // Any line break style counts: "a\r\nb\rc" gives three lines. Trailing empty pieces are
        // dropped by split, so "a\n" gives just "a", while "" still gives one empty line.
        String[] lines = content.split("\r\n|\r|\n");
        for (String line : lines) {
            try {
                // A null tag is passed as "" here, but the file header below prints it as "null".
                android.util.Log.println(level, tag == null ? "" : tag, line);
            } catch (RuntimeException ignore) {
                // logcat is missing off a device
            }
        }
        // Built once per call, so every line of one multi-line message carries the same timestamp
        // and thread name.
        String head = DateUtils.format("yyyy-MM-dd HH:mm:ss.SSS", new Date())
                + " " + levelChar(level) + "/" + tag + "[" + Thread.currentThread().getName() + "]: ";
        // Same lock as the synchronized static methods, so buffers, sLogDir and the flush flag
        // change together.
        synchronized (LogF.class) {
            String key = module == null ? "" : module;
            StringBuilder buffer = sBuffers.get(key);
            if (buffer == null) {
                buffer = new StringBuilder();
                sBuffers.put(key, buffer);
            }
            for (String line : lines) {
                buffer.append(head).append(line).append('\n');
            }
            if (sLogDir == null) {
                // keep what was logged before init, but not without bound
                if (buffer.length() > MAX_BUFFER_CHARS) {
                    // Drops the oldest chars so the newest 16384 remain: a 16500-char buffer loses
                    // its first 116, which may cut a line in the middle.
                    buffer.delete(0, buffer.length() - MAX_BUFFER_CHARS);
                }
                return;
            }
            // Errors are written without waiting for the delayed flush; a buffer past the cap is
            // written early so it stops growing.
            if (level >= Log.ERROR || buffer.length() > MAX_BUFFER_CHARS) {
                writeBuffers();
            } else {
                scheduleFlush();
            }
        }
    }

    /**
     * Writes the buffered lines to their files now.
     */
    public static synchronized void flush() {
        writeBuffers();
    }

    public static String getStackTraceString(Throwable tr) {
        if (tr == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // A null Throwable returns "" above, so the w and e overloads then log only the message
        // and an empty line.
        tr.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    /**
     * The file a module's lines of the given day go to.
     */
    static synchronized File getLogFile(String module, Date day) {
        // With prefix "app_" and module "http" the name is "app_http_" plus the day plus ".log";
        // an empty or null module leaves out the module part and its underscore.
        String name = sPrefix + (module == null || module.length() == 0 ? "" : module + "_")
                + DateUtils.format("yyyy-MM-dd", day) + ".log";
        return new File(sLogDir, name);
    }

    private static void scheduleFlush() {
        if (sFlushScheduled) {
            return;
        }
        if (sFlusher == null) {
            // Daemon thread, so a pending flush never keeps the process from exiting; the executor
            // is created on first use and reused.
            sFlusher = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "LogF-flush");
                t.setDaemon(true);
                return t;
            });
        }
        sFlushScheduled = true;
        // flush takes the class lock, so the delayed write waits for any logStr call in progress.
        sFlusher.schedule(LogF::flush, FLUSH_DELAY_MILLIS, TimeUnit.MILLISECONDS);
    }

    private static void writeBuffers() {
        sFlushScheduled = false;
        if (sLogDir == null) {
            return;
        }
        // Every buffer goes to the file of the day of this write, not the day its lines were
        // logged.
        Date now = new Date();
        for (Map.Entry<String, StringBuilder> entry : sBuffers.entrySet()) {
            StringBuilder buffer = entry.getValue();
            if (buffer.length() == 0) {
                continue;
            }
            File file = getLogFile(entry.getKey(), now);
            OutputStream out = null;
            try {
                sLogDir.mkdirs();
                // Opened in append mode so each write adds to the day's file.
                out = new FileOutputStream(file, true);
                out.write(buffer.toString().getBytes(UTF8));
            } catch (IOException e) {
                android.util.Log.w("LogF", "cannot write " + file + ": " + e.getMessage());
            } finally {
                // The buffer is emptied even when the write failed, so those lines are not
                // retried.
                buffer.setLength(0);
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignore) {
                    }
                }
            }
        }
    }

    private static String join(String[] args) {
        if (args == null || args.length == 0) {
            return "";
        }
        if (args.length == 1) {
            // A single argument is returned as is, with null turned into "null"; several arguments
            // are joined by one space, so {"a", "b"} gives "a b".
            return String.valueOf(args[0]);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(args[i]);
        }
        return sb.toString();
    }

    private static char levelChar(int level) {
        switch (level) {
            case Log.VERBOSE:
                return 'V';
            case Log.DEBUG:
                return 'D';
            case Log.INFO:
                return 'I';
            case Log.WARN:
                return 'W';
            case Log.ERROR:
                return 'E';
            default:
                // Any level outside the five known ones is shown as 'A'.
                return 'A';
        }
    }
}
