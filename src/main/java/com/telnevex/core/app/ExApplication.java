/*
 * Application subclass that starts the app's services, scales display metrics by a stored font
 * setting, and blanks the screen on a daily schedule. onCreate first stores the singleton and a
 * main-thread Handler, then configures helpers, the database, broadcast receivers, POS device
 * creators, the image picker, logging and the crash handler. Each minute the time-tick receiver
 * runs autoScreenOnOffAction, which reads an off/on time pair and calls openScreen to show or
 * dismiss a black full-screen overlay; isScreenOff and mScreenOffDialog hold that state between
 * ticks. Static post, postDelayed and runInBackground let other code reach the UI handler or a
 * worker thread without holding a Context.
 */
package com.telnevex.core.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.support.multidex.MultiDex;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.telnevex.core.apphelper.AppHelper;
import com.telnevex.core.ndb.config.DBHelper;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.core.utils.PayBillSoundPlayUtil;
import com.telnevex.core.utils.RUtils;
import com.telnevex.core.utils.SDCardUtil;
import com.telnevex.core.viewinject.InjectHandler;
import com.telnevex.iorder.R;
import com.telnevex.iorder.app.ApplicationHandlerImpl;
import com.telnevex.iorder.posdev.LocalPosSupport;
import com.telnevex.iorder.posdev.lakala.LaKaLaDeviceCreator;
import com.telnevex.iorder.posdev.meituan.MTDeviceCreator;
import com.telnevex.iorder.posdev.jalrarix.JalraRixDeviceCreator;
import com.telnevex.iorder.ui.fragment.CpffSettingFragment;
import com.telnevex.iorder.ui.fragment.ParamSettingFragment;
import com.telnevex.iorder.utils.UtilPackage;
import com.telnevex.iorder.utils.image.PicassoImageLoader;
import com.telnevex.os.AsyncTask;
import com.qualenix.logger.LogServiceHelper;
import com.qualenix.roottools.RootTools;
import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.view.CropImageView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;

public class ExApplication extends AbstractCoreApplication {
    /**
     * Singleton set at the start of onCreate; get() returns null before that point.
     */
    private static ExApplication application;

    private ApplicationHandler mHandler = new ApplicationHandlerImpl();
    /**
     * Overlay shown while the screen is blanked; it is null whenever no overlay is up.
     */
    private FullScreenOffOnDialog mScreenOffDialog;
    /**
     * Created in onCreate, which runs on the main thread, so it posts to the main looper.
     */
    private Handler uiHandler;
    /**
     * True only while this class's overlay is showing; the scheduled on-time check acts only when
     * it is set.
     */
    boolean isScreenOff = false;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed after the base context is attached and before classes from
        // secondary dex files are loaded.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        InjectHandler.initR(this, R.class);
        RUtils.initPreviewLayout(this, R.class);
        // The singleton and uiHandler are assigned before super.onCreate() and the init calls
        // below, so code they reach that calls get() or post() finds both set.
        application = this;
        uiHandler = new Handler();
        super.onCreate();
        mHandler.onCreate(this);
        AppActionReceiver.init(this);
        AppHelper.init(this);
        DBHelper.config(new IOrderDBConfig(this));
        ParamSettingFragment.debug_mode(false);
        get().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onTimeTick();
            }
        }, new IntentFilter(Intent.ACTION_TIME_TICK));
        // Screen on and off broadcasts likewise reach only receivers registered at run time.
        ScreenOnOffReceiver screenOnOffReceiver = new ScreenOnOffReceiver();
        IntentFilter receiverFilter = new IntentFilter();
        receiverFilter.addAction(Intent.ACTION_SCREEN_ON);
        receiverFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenOnOffReceiver, receiverFilter);
        addLocalPosSupport();
        PayBillSoundPlayUtil.init();
        initImagePicker();
        supportAndroidN();
        closeAndroidPDialog();
        initLogService();
        initExceptionHandler();
    }

    public void onServiceAgreementPrivacyPolicyAuth() {
        SpringSupportInit.init(this);
    }

    /**
     * Starts from AppScreenScaleTool's result, falls back to the base class when that is null,
     * then multiplies density by the font scale stored for the phone layout or for the other
     * layout. Example: density 2.0, densityDpi 320 and fontScale 1.2 give density and
     * scaledDensity 2.4 and densityDpi (int)(2.4 / 2.0 * 320) = 384, which is also written to xdpi
     * and ydpi. A scale of exactly 1 returns the result unchanged.
     */
    @Override
    protected ScreenScaleParams scaleDisplayMetrics(Context context) {
        ScreenScaleParams result = AppScreenScaleTool.scale(context);
        if (result == null) {
            result = super.scaleDisplayMetrics(context);
        }
        float fontScale;
        if (UtilPackage.isPhoneApp()) {
            fontScale = ParamSettingFragment.getFontScale();
        } else {
            fontScale = CpffSettingFragment.getFontScale();
        }
        if (1f != fontScale) {
            // The edits go to copies, so the DisplayMetrics and Configuration held by the earlier
            // result keep their values.
            DisplayMetrics newDm = new DisplayMetrics();
            newDm.setTo(result.newDm);
            Configuration newConf = new Configuration();
            newConf.setTo(result.newConf);

            float newDensity = result.newDm.density * fontScale;
            int newDensityDpi = (int) (newDensity / result.newDm.density * result.newDm.densityDpi);

            newDm.density = newDensity;
            newDm.scaledDensity = newDensity;
            newDm.densityDpi = newDensityDpi;

            newDm.xdpi = newDensityDpi;
            newDm.ydpi = newDensityDpi;
            // Configuration.densityDpi only exists from API 17.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                newConf.densityDpi = newDensityDpi;
            }

            result = new ScreenScaleParams(result.origDm, newDm, result.origConf, newConf);
        }
        return result;
    }

    private void initExceptionHandler() {
        // The ExceptionHandler constructor captures the handler installed before this call, so
        // crashes still reach it after the report is sent.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
    }

    private void initLogService() {
        // getWriteDir may return null; the value is logged as "null" and passed on unchanged.
        String logDir = SDCardUtil.getWriteDir(this, "iorder/logs");
        Log.e("logDir", logDir == null ? "null" : logDir);
        LogServiceHelper.init(this, logDir, "iorder_log_");
    }

    private void supportAndroidN() {
        // From API 24 the VM policy is replaced with one built from an empty builder, which has no
        // detections enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        }
    }

    private void addLocalPosSupport() {
        LocalPosSupport.register(LaKaLaDeviceCreator.class);
        LocalPosSupport.register(JalraRixDeviceCreator.class);
        LocalPosSupport.register(MTDeviceCreator.class);
    }

    private void onTimeTick() {
        autoScreenOnOffAction();
    }

    private void autoPowerOffAction() {
        int[] hour_minute = CpffSettingFragment.cpff_auto_shutdown_time_hour_minute();
        if (hour_minute[0] >= 0) {
            Calendar currentTime = Calendar.getInstance();
            Calendar compareTime = Calendar.getInstance();

            compareTime.set(Calendar.HOUR_OF_DAY, hour_minute[0]);
            compareTime.set(Calendar.MINUTE, hour_minute[1]);


            long timeOne = currentTime.getTimeInMillis();
            long timeTwo = compareTime.getTimeInMillis();
            long minute = (timeTwo - timeOne) / 60000;
            if (minute < 0 || minute > 5) {
                return;
            }
            if (minute > 0) {
                AlertUtil.toastLong("设备将在" + (minute) + "分钟后关闭电源");
                return;
            }
            /* 自动关机 */
            RootTools.shutdownDevice();
        }
    }

    private void autoScreenOnOffAction() {
        // The array holds the off hour and minute at [0] and [1] and the on hour and minute at [2]
        // and [3]; a negative [0] disables the schedule.
        int[] hour_minute = CpffSettingFragment.cpff_auto_screen_off_on_hour_minute();
        if (hour_minute[0] >= 0) {
            Calendar currentTime = Calendar.getInstance();
            // Only hour and minute are set, so both calendars keep today's date, seconds and
            // milliseconds, and the difference comes out in whole minutes. Example: now 21:58:30
            // with an off time of 22:00 gives 22:00:30 minus 21:58:30, which is 2 minutes.
            Calendar compareTime = Calendar.getInstance();

            compareTime.set(Calendar.HOUR_OF_DAY, hour_minute[0]);
            compareTime.set(Calendar.MINUTE, hour_minute[1]);


            long timeOne = currentTime.getTimeInMillis();
            long timeTwo = compareTime.getTimeInMillis();
            long minute = (timeTwo - timeOne) / 60000;

            // Within three minutes of the off time a countdown toast is shown on each tick. At
            // zero minutes the overlay goes up once, and the return skips the on-time check for
            // that tick.
            if (minute >= 0 && minute <= 3) {
                if (minute > 0) {
                    AlertUtil.toastLong("设备将在" + (minute) + "分钟后关闭屏幕");
                } else if (!isScreenOff) {
                    /* 关闭屏幕 */
                    openScreen(false);
                    return;
                }
            }

            // Like compareTime, openTime carries today's date and the current seconds, so
            // openMinute counts whole minutes until today's on time.
            Calendar openTime = Calendar.getInstance();
            openTime.set(Calendar.HOUR_OF_DAY, hour_minute[2]);
            openTime.set(Calendar.MINUTE, hour_minute[3]);


            long openTimeOne = currentTime.getTimeInMillis();
            long openTimeTwo = openTime.getTimeInMillis();
            long openMinute = (openTimeTwo - openTimeOne) / 60000;
            // The screen comes back once today's on time is reached or passed, before today's off
            // time when the on time is the earlier of the two, and only if this class turned it off.
            if (openMinute <= 0 && isScreenOff && (openTimeTwo > timeTwo || timeOne < timeTwo)) {
                openScreen(true);
            }
        }
    }

    /**
     * Public way to dismiss the overlay; it also clears isScreenOff, so the scheduled on-time
     * check stays idle until the next blanking.
     */
    public void removeScreenOffDialog() {
        openScreen(true);
    }

    /**
     * true dismisses the overlay. false covers the screen with a black full-screen dialog at zero
     * brightness in a system alert window. isScreenOff becomes true only after show() returns; any
     * exception is logged and leaves the flag as it was.
     */
    private void openScreen(boolean flag) {
        try {
            if (flag) {
                if (mScreenOffDialog != null) {
                    mScreenOffDialog.cancel();
                    mScreenOffDialog = null;
                }
                isScreenOff = false;
            } else {
                mScreenOffDialog = new FullScreenOffOnDialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                Window window = mScreenOffDialog.getWindow();
                if (window != null) {
                    // The system alert window type lets the dialog show from the Application
                    // context, which has no activity window token.
                    window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                    WindowManager.LayoutParams lp = window.getAttributes();

                    lp.buttonBrightness = 0;
                    lp.screenBrightness = 0;
                    window.setAttributes(lp);
                    mScreenOffDialog.show();
                    isScreenOff = true;
                }
            }
        } catch (Exception e) {
            Log.e("ExApplication", "screen off/on failed", e);
            // Dropping the half-built dialog keeps mScreenOffDialog null whenever no overlay is
            // showing.
            if (!flag) {
                mScreenOffDialog = null;
            }
        }
    }

    /**
     * The delay is in milliseconds; the runnable is silently dropped if called before onCreate has
     * set the singleton.
     */
    public static void postDelayed(Runnable runnable, int delayed) {
        ExApplication app = get();
        if (app != null) {
            app.uiHandler.postDelayed(runnable, delayed);
        }
    }

    public static void post(Runnable runnable) {
        postDelayed(runnable, 0);
    }

    public static ExApplication get() {
        return application;
    }

    public String getApplicationResource(String key) {
        return mHandler.getApplicationResource(key);
    }

    @Override
    public void putForwardParams(String key, Object param) {
        mHandler.putForwardParams(key, param);
    }


    private void closeAndroidPDialog() {
        // Returns at once below API 28.
        if (Build.VERSION.SDK_INT < 28) {
            return;
        }
        // Two independent reflection steps: the first only makes a hidden constructor accessible,
        // and the second sets ActivityThread's mHiddenApiWarningShown field to true on the current
        // thread object. Each catches and prints its own exception, so a failure in one does not
        // stop the other.
        try {
            Class<?> aClass = Class.forName("android.content.pm.PackageParser$Package");
            Constructor<?> declaredConstructor = aClass.getDeclaredConstructor(String.class);
            declaredConstructor.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Class<?> cls = Class.forName("android.app.ActivityThread");
            Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
            declaredMethod.setAccessible(true);
            Object activityThread = declaredMethod.invoke(null);
            Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public Object takeForwardParams(String key) {
        return mHandler.takeForwardParams(key);
    }

    /**
     * Same object as getUiHandler(); null until onCreate has run.
     */
    public Handler uiHandler() {
        return uiHandler;
    }

    @Override
    public Handler getUiHandler() {
        return uiHandler;
    }

    /**
     * Compares the calling thread's Looper, which is null on threads without one, so only the main
     * thread returns true.
     */
    public static boolean inMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }


    /**
     * Single selection with a camera entry, a rectangular crop box of 660 by 660 and an 800 by 800
     * output, with images loaded through Picasso.
     */
    private void initImagePicker() {
        ImagePicker imagePicker = ImagePicker.getInstance();
        imagePicker.setMultiMode(false);
        imagePicker.setImageLoader(new PicassoImageLoader());
        imagePicker.setShowCamera(true);
        imagePicker.setCrop(true);
        imagePicker.setSaveRectangle(true);
        imagePicker.setSelectLimit(1);

        imagePicker.setStyle(CropImageView.Style.RECTANGLE);

        imagePicker.setFocusWidth(660);
        imagePicker.setFocusHeight(660);
        imagePicker.setOutPutX(800);
        imagePicker.setOutPutY(800);
    }

    /**
     * backRunnable runs in doInBackground and must not be null; postRunnable, when non-null, runs
     * in onPostExecute after backRunnable returns.
     */
    public static void runInBackground(Runnable backRunnable, final Runnable postRunnable) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... strings) {
                backRunnable.run();
                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
                if (postRunnable != null) {
                    postRunnable.run();
                }
            }
        }.executeInMultiThread();
    }

    public static void runInBackground(Runnable backRunnable) {
        runInBackground(backRunnable, null);
    }

    public void onPermissionGrant() {
        // Ten seconds after permissions are granted, LogServiceHelper.delete is called with 60.
        postDelayed(() -> {
            LogServiceHelper.delete(60);
        }, 10 * 1000);
    }
}
