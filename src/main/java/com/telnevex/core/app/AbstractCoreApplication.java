package com.telnevex.core.app;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the app's Application: keeps the instance, the main-thread handler, the params passed
 * between screens, and the scaled display metrics that every screen uses.
 */
public abstract class AbstractCoreApplication extends Application {

    private static AbstractCoreApplication sInstance;
    /**
     * The display metrics before and after scaleDisplayMetrics; set in onCreate.
     */
    private static ScreenScaleParams sScreenScaleParams;

    private final Map<String, Object> mForwardParams = new HashMap<>();
    private Handler mUiHandler;

    public AbstractCoreApplication() {
        sInstance = this;
    }

    public static AbstractCoreApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        sInstance = this;
        super.onCreate();
        ScreenScaleParams params = scaleDisplayMetrics(this);
        if (params != null) {
            sScreenScaleParams = params;
            updateDisplayMetrics(getResources(), params.newConf, params.newDm);
        }
    }

    /**
     * The metrics this app runs with. The default keeps the device's values: new and orig are equal
     * copies.
     */
    protected ScreenScaleParams scaleDisplayMetrics(Context context) {
        Resources resources = context.getResources();
        DisplayMetrics origDm = new DisplayMetrics();
        origDm.setTo(resources.getDisplayMetrics());
        DisplayMetrics newDm = new DisplayMetrics();
        newDm.setTo(resources.getDisplayMetrics());
        Configuration origConf = new Configuration(resources.getConfiguration());
        Configuration newConf = new Configuration(resources.getConfiguration());
        return new ScreenScaleParams(origDm, newDm, origConf, newConf);
    }

    @SuppressWarnings("deprecation")
    public static void updateDisplayMetrics(Resources resources, Configuration conf, DisplayMetrics dm) {
        resources.updateConfiguration(conf, dm);
    }

    /**
     * Gives resources (e.g. an activity's) the scaled metrics of the app.
     */
    public static void scaleDensity(Resources resources) {
        ScreenScaleParams params = sScreenScaleParams;
        if (params != null) {
            updateDisplayMetrics(resources, params.newConf, params.newDm);
        }
    }

    /**
     * Gives resources back the device's own metrics, for views that do not work scaled.
     */
    public static void useOrigDensity(Resources resources) {
        ScreenScaleParams params = sScreenScaleParams;
        if (params != null) {
            updateDisplayMetrics(resources, params.origConf, params.origDm);
        }
    }

    public Handler getUiHandler() {
        if (mUiHandler == null) {
            mUiHandler = new Handler(Looper.getMainLooper());
        }
        return mUiHandler;
    }

    public static void removeCallback(Runnable runnable) {
        AbstractCoreApplication app = sInstance;
        if (app != null && app.getUiHandler() != null) {
            app.getUiHandler().removeCallbacks(runnable);
        }
    }

    public void putForwardParams(String key, Object param) {
        synchronized (mForwardParams) {
            mForwardParams.put(key, param);
        }
    }

    /**
     * Returns the param stored under key and removes it.
     */
    public Object takeForwardParams(String key) {
        synchronized (mForwardParams) {
            return mForwardParams.remove(key);
        }
    }

    /**
     * A meta-data value of the application element of the manifest, null when absent.
     */
    public String getApplicationMetaData(String key) {
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData == null || !metaData.containsKey(key)) {
                return null;
            }
            Object value = metaData.get(key);
            return value == null ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public String getCurProcessName() {
        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            if (processes != null) {
                for (ActivityManager.RunningAppProcessInfo info : processes) {
                    if (info.pid == pid) {
                        return info.processName;
                    }
                }
            }
        }
        return getApplicationInfo().processName;
    }

    public static boolean isDebugMode() {
        AbstractCoreApplication app = sInstance;
        return app != null && (app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Large and extra-large screens count as tablets.
     */
    public static boolean isTablet(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
