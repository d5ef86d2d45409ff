/*
 * Records one HTTP request's count, timing, URL and any exception as a text block, and can append
 * that block to a per-day log file. A caller builds an instance, calls start before the request,
 * may attach an exception, and then calls store. store fixes the end time, formats the block and
 * writes it unless storing was switched off. The directory is chosen and created once at class
 * load and is shared by all instances, along with both date formats and the lock that serializes
 * appends.
 */
package com.telnevex.iorder.http;

import android.os.Environment;

import com.telnevex.core.app.ExApplication;
import com.telnevex.core.utils.IOUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HttpLog {

    private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
    private static final SimpleDateFormat LOG_FILE_NAME_SDF = new SimpleDateFormat("yyyy-MM-dd");
    private final static Object STORE_LOCK = new Object();

    private static File BASE_FILE;

    static {
        // 创建存储的路径
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // With external storage mounted, logs go under CPFF/logs on it; otherwise they go
            // under logs in the app's files directory. If the directory cannot be created, class
            // loading throws.
            BASE_FILE = new File(Environment.getExternalStorageDirectory(), "CPFF/logs");
        } else {
            BASE_FILE = new File(ExApplication.get().getFilesDir(), "logs");
        }
        if (!BASE_FILE.exists()) {
            if (!BASE_FILE.mkdirs()) {
                throw new RuntimeException("can not create http log file dir.");
            }
        }
    }

    public static File getLogFileDir() {
        return BASE_FILE;
    }

    private String url;
    private String reqContent;
    private int count;
    private long startTime = 0;
    private long endTime = 0;
    private boolean canStore = true;
    private boolean isStored = false;
    private Exception exception;

    public HttpLog(String url, String reqContent, int count) {
        this.url = url;
        this.reqContent = reqContent;
        this.count = count;
    }

    public void start() {
        startTime = System.currentTimeMillis();
    }

    public void setCanStore(boolean isStore) {
        this.canStore = isStore;
    }

    public void addException(Exception e) {
        exception = e;
    }

    /**
     * Only the first call does work; later calls return the literal "stored" instead of the log
     * text. The flag is set before the start check, so if start was never called the first call
     * throws and any later call returns "stored".
     */
    public String store() {
        if (isStored) {
            return "stored";
        }
        isStored = true;

        if (0 == startTime) {
            throw new RuntimeException("please start record the log.");
        }

        endTime = System.currentTimeMillis();

        String logStr;
        // SDF is one static formatter shared by every instance, so formatting is done while
        // holding its monitor.
        synchronized (SDF) {
            logStr = toLogString();
        }

        if (canStore) {
            // STORE_LOCK stops concurrent appends from interleaving in the file. Each call opens
            // the file in append mode and closes it again, and an IO failure is rethrown as a
            // RuntimeException.
            synchronized (STORE_LOCK) {
                File file = getLogFile();

                try {
                    PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(file, true)));
                    out.write(logStr);
                    out.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        return logStr;
    }

    private File getLogFile() {
        // 以日期为文件名
        File file = new File(BASE_FILE, LOG_FILE_NAME_SDF.format(new Date()) + ".log");
        if (!file.exists()) {
            try {
                if (!file.createNewFile()) {
                    throw new RuntimeException("can not create http log file");
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }

        return file;
    }

    private String getReqCount() {
        return null == reqContent ? "NO REQContent" : reqContent;
    }

    private String getExceptionStr() {
        if (exception == null) {
            return "NO Exception";
        } else {
            StringWriter writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            exception.printStackTrace(printWriter);
            printWriter.flush();

            String exStr = writer.toString();

            IOUtils.closeQuietly(printWriter);
            IOUtils.closeQuietly(writer);

            return exStr;
        }
    }

    /**
     * The request body and stack trace appear only when an exception was attached; a null body
     * prints as "NO REQContent".
     */
    private String getContentAndException() {
        if (exception != null) {
            return
                    "[Request Content]\n" +
                            getReqCount().trim() + "\n\n" +
                            "[Exception]\n" +
                            getExceptionStr().trim() + "\n\n";
        } else {
            return "";
        }
    }

    private String toLogString() {
        // Speed is the elapsed time in milliseconds; for example, start 1000 and end 1250 give
        // Speed:250. The url is trimmed below, so it must not be null.
        long speedTime = endTime - startTime;
        return
                "[Count:" + count + "," +
                        "Speed:" + speedTime + "," +
                        "Start:" + SDF.format(new Date(startTime)) + "," +
                        "End:" + SDF.format(new Date(endTime)) + "]\n\n" +
                        "[URL]\n" + url.trim() + "\n\n" +
                        getContentAndException() +
                        "----------------------------------------------------------------------------------------\n\n";
    }
}
