/*
 * Installs a process-wide uncaught-exception handler that passes crashes on to the previous
 * handler only for the thread named "main", and builds string maps of session fields plus device
 * and app details for error reports. init must run first, on the main thread, because it stores
 * the application and the calling thread and captures the prior default handler. report rejects
 * calls from the main thread, and reportInThread runs it in a background task that discards any
 * exception.
 */
package com.telnevex.core.app;

import android.os.Build;

import com.telnevex.core.config.Config;
import com.telnevex.core.utils.ClassFieldFetcher;
import com.telnevex.core.utils.MobileInfoUtil;
import com.telnevex.iorder.app.session.Session;
import com.telnevex.iorder.app.session.SessionHandler;
import com.telnevex.os.AsyncTask;

import java.util.Map;

public class QQBuglyUtil {
    private static ExApplication mExApplication;

    private static Thread mMainThread;

    /**
     * Order matters here: the handler's constructor reads the current default handler, so it is
     * built before setDefaultUncaughtExceptionHandler replaces it.
     */
    public static void init(ExApplication application) {
        mExApplication = application;
        mMainThread = Thread.currentThread();
        Thread.setDefaultUncaughtExceptionHandler(new NotMainThreadNotDieHandler());
    }

    /**
     * Synchronized, so concurrent callers build their maps one at a time. The environment keys are
     * put after the session fields, so they overwrite any session field with the same name.
     */
    private static synchronized Map<String, String> getErrorReportSessionMap() {
        Session session = SessionHandler.readSession();
        Map<String, String> fieldValueMap = ClassFieldFetcher.getFieldValueMap(session);
        addClientEnvParam(fieldValueMap);
        return fieldValueMap;
    }

    private static void addClientEnvParam(Map<String, String> map) {
        map.put("machine_code", MobileInfoUtil.GetDeviceID(ExApplication.get()));
        map.put("machine_brand", Build.BRAND);
        map.put("machine_model", Build.MODEL);

        map.put("machine_os_version", String.valueOf(Build.VERSION.RELEASE));
        map.put("machine_os", "Android");

        map.put("app_version_code", String.valueOf(Config.VERSION_CODE));
        // Reads mExApplication, so init must have run first or this line throws
        // NullPointerException.
        map.put("app_package_name",mExApplication.getPackageName());
        map.put("app_version", Config.VERSION_NAME);

    }

    /**
     * Throws UnsupportedOperationException when called from a thread named "main".
     */
    public static void report(Throwable ex) {
        if (isMainThread(Thread.currentThread())) {
            throw new UnsupportedOperationException("can not report throwable from main thread.");
        }
    }

    /**
     * Runs report inside an AsyncTask's doInBackground. Any Exception that report throws is caught
     * and dropped there, so nothing reaches the caller.
     */
    public static void reportInThread(final Throwable ex) {
        new AsyncTask<Void,Void,Void>(){


            @Override
            protected Void doInBackground(Void... params) {
                try {
                    QQBuglyUtil.report(ex);
                }catch(Exception exx){}
                return null;
            }
        }.execute();

    }


    // Crashes on the main thread go to the original handler; other threads' crashes are swallowed.
    private static class NotMainThreadNotDieHandler implements Thread.UncaughtExceptionHandler {
        /**
         * The default handler in place before init replaced it. It can be null, which is checked
         * before it is called.
         */
        Thread.UncaughtExceptionHandler mOriginHandler;
        public NotMainThreadNotDieHandler(){
            mOriginHandler = Thread.getDefaultUncaughtExceptionHandler();
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            if (isMainThread(t)) {
                if (mOriginHandler!=null){
                    mOriginHandler.uncaughtException(t,e);
                }

            }
        }
    }

    /**
     * Recognizes the main thread only by its name "main", so any other thread with that name is
     * treated the same way.
     */
    private static boolean isMainThread(Thread t) {
        return "main".equals(t.getName());
    }

    public static void postThrow(Throwable e) {
    }
}
