package com.qualenix.logger;

import android.content.Context;

import java.io.File;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the file log (LogF) and keeps its folder tidy.
 */
public class LogServiceHelper {
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
    private static final Pattern DATE_IN_NAME = Pattern.compile("(\\d{4}-\\d{2}-\\d{2})\\.log$");

    /**
     * Log lines go to files named prefix + date under logDir from now on. A null logDir (no
     * writable storage) leaves the log on logcat only.
     */
    public static void init(Context context, String logDir, String prefix) {
        if (logDir == null) {
            return;
        }
        LogF.init(new File(logDir), prefix);
    }

    public static void flush() {
        LogF.flush();
    }

    /**
     * Deletes this log's files (those starting with the prefix) older than days days: the day in
     * the file name, or the file's last change when the name has none, is before today minus days.
     */
    public static void delete(int days) {
        delete(days, new DeleteLogCallback() {
            @Override
            public void callback(String path) {
                Log.i("LogServiceHelper", "deleted old log " + path);
            }
        });
    }

    private static void delete(int days, DeleteLogCallback callback) {
        File dir = LogF.getLogDir();
        if (dir == null) {
            return;
        }
        String prefix = LogF.getPrefix();
        String today = DateUtils.format("yyyy-MM-dd", new Date());
        long limit = DateUtils.parse("yyyy-MM-dd", today).getTime() - days * DAY_MILLIS;
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            if (!file.isFile() || !name.startsWith(prefix)) {
                continue;
            }
            long time;
            Matcher m = DATE_IN_NAME.matcher(name);
            if (m.find()) {
                time = DateUtils.parse("yyyy-MM-dd", m.group(1)).getTime();
            } else {
                time = file.lastModified();
            }
            if (time < limit && file.delete()) {
                callback.callback(file.getAbsolutePath());
            }
        }
    }
}
