/*
 * Buffers log lines with a timestamp prefix and appends them to an hourly file under iorder/logs
 * on external storage. The static FLUSH_COUNT switches output for all instances: -1 drops lines,
 * and sendToFile sets 10 so the buffer is written every eleventh line.
 */
package com.telnevex.iorder.app;

import android.os.Environment;

import com.telnevex.core.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AppLogger {

    private StringBuilder buffer = new StringBuilder();
    private static int FLUSH_COUNT = -1; //为-1时表示不写入文件
    private int bufferCount = 0;
    private String filePrefix = "iorder_log_";

    public AppLogger(String filePrefix) {
        this.filePrefix = filePrefix;
    }

    public synchronized void appendLine(String str) {
        if (FLUSH_COUNT < 0) return;
        buffer.append(head()).append(str).append("\n");
        bufferCount++;

        // With FLUSH_COUNT at 10, the eleventh line makes bufferCount 11, which exceeds 10 and
        // triggers the write.
        if (bufferCount > FLUSH_COUNT) {
            flush();
            bufferCount = 0;
        }
    }

    /**
     * The hour pattern starts a new file each hour, named filePrefix plus date and hour with a
     * .log suffix.
     */
    static final SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd_HH");
    static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS|");

    private String head() {
        return sdf.format(new Date());
    }

    private synchronized void flush() {
        flushForFile();
    }

    public void flushForFile() {
        try {
            File file = getOutFile();
            FileUtils.writeStringToFile(file, buffer.toString(), "utf-8", true);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The buffer is emptied whether or not the write worked, so lines from a failed write
            // are dropped, not retried.
            bufferCount = 0;
            buffer.delete(0, buffer.length());
        }

    }

    private File getOutFile() {
        // Returns null when external storage is not mounted or the file cannot be created.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        } else {
            try {
                File file = new File(Environment.getExternalStorageDirectory(),
                        "iorder/logs/" + filePrefix + sdf1.format(new Date()) + ".log");
                file.getParentFile().mkdirs();
                file.createNewFile();
                return file;
            } catch (IOException e) {
                return null;
            }
        }
    }

    public static synchronized void clearCatchLog() {
        try {
            File file = new File(Environment.getExternalStorageDirectory() + "/iorder/logs/");
            file.getParentFile().mkdirs();
            File[] logs = file.listFiles();
            // Errors, including a missing log directory, are swallowed.
            for (File log : logs)
                log.delete();
        } catch (Exception e) {
        }
    }

    public void sendToFile() {
        FLUSH_COUNT = 10;
    }

    public void sendToNone() {
        FLUSH_COUNT = -1;
    }

}
