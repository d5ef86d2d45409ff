/*
 * Copies logcat output into an AppLogger on a single daemon thread of minimum priority. The static
 * start creates the one shared instance on its first call and starts its thread once; sendToNone
 * reuses that instance to turn off file output. The thread reads logcat lines forever, clearing
 * the log buffer after each read and restarting logcat when its stream ends.
 */
package com.telnevex.iorder.app;

import android.content.Context;

import com.qualenix.logger.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class AppLogReader extends Thread {

    private static AppLogReader instance;

    private AppLogger logger;
    private Context context;
    private boolean isStarted = false;

    private AppLogReader(Context context, String fileNamePrefix) {
        super();
        logger = new AppLogger(fileNamePrefix);
        this.context = context;
        setName("AppLogReader_Thread");
        setDaemon(true);
        setPriority(Thread.MIN_PRIORITY);
    }

    /**
     * Later calls return the first instance, ignoring their context and prefix.
     */
    private static AppLogReader getInstance(Context context, String fileNamePrefix) {
        if (instance == null) {
            instance = new AppLogReader(context, fileNamePrefix);
        }
        return instance;
    }

    public static synchronized void start(Context context, String fileNamePrefix) {
        Log.e("AppLogReader", "started.");
        AppLogReader al = getInstance(context, fileNamePrefix);
        // The flag guards against starting the thread twice, which Thread.start would reject with
        // an exception.
        if (!al.isStarted())
            al.start();
    }

    public static void sendToNone() {
        Log.e("AppLogReader", "sendToNone.");
        AppLogReader al = instance;
        if (!al.isStarted()) {
            al.start();
        }
        // FLUSH_COUNT is static in AppLogger, so this switches off file output for every
        // AppLogger.
        al.logger.sendToNone();
    }

    @Override
    public synchronized void start() {
        super.start();
        isStarted = true;
    }

    private boolean isStarted() {
        return isStarted;
    }

    @Override
    public void run() {
        try {
            List<String> bufferCommandLine = new ArrayList<String>();
            bufferCommandLine.add("logcat");
            bufferCommandLine.add("-c"); // 清除日志缓冲区
            Process readlogProc = Runtime.getRuntime().exec("logcat *:V");

            BufferedReader reader = new BufferedReader(new InputStreamReader(readlogProc.getInputStream()));
            while (true) {
                String string;
                try {
                    while (true) {
                        // After each read, logcat -c empties the device log buffer, so a restarted
                        // logcat does not replay lines already copied.
                        string = reader.readLine();
                        // clear
                        Runtime.getRuntime().exec(
                                bufferCommandLine.toArray(new String[bufferCommandLine.size()]));

                        if (string != null) {
                            logger.appendLine(string);
                        } else {
                            // A null line means the stream has no more data. The loop waits five
                            // seconds and starts a new logcat process to read from.
                            Thread.sleep(5000);
                            readlogProc.destroy();
                            readlogProc = Runtime.getRuntime().exec("logcat *:V");
                            reader = new BufferedReader(new InputStreamReader(readlogProc.getInputStream()));
                        }
                    }
                } catch (Exception e) {
                    // Any failure while reading pauses five seconds and resumes with the current
                    // reader; an interrupt during that pause ends the thread through the outer
                    // catch.
                    Thread.sleep(5000);
                }
            }
        } catch (Exception e) {
        }
    }
}
