package com.telnevex.core.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;

import com.telnevex.core.app.AbstractCoreApplication;
import com.telnevex.core.history.History;
import com.telnevex.core.utils.AlertUtil;
import com.telnevex.iorder.dialog.AbProgressDialog;
import com.telnevex.iorder.dialog.AlertDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Base screen of the app: alerts, toasts and a progress dialog, name-based resource lookup, params
 * handed to the next screen, and listeners that follow the activity's results and lifecycle.
 */
public class ExActivity extends FragmentActivity {

    /**
     * exHandler message: toast msg.obj (a String).
     */
    private static final int WHAT_TOAST = 4445;

    /**
     * Living activities, the most recently resumed last.
     */
    private static final List<ExActivity> sActivities = new ArrayList<>();

    public Handler exHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == WHAT_TOAST && msg.obj != null) {
                toastString(String.valueOf(msg.obj));
            }
        }
    };

    private final List<OnActionListener> mActionListeners = new ArrayList<>();
    private AbProgressDialog mProgressDialog;
    private PowerManager.WakeLock mWakeLock;
    private boolean mResumed = false;
    private boolean mDestroyed = false;

    /**
     * Listener of an activity's results and lifecycle; every hook does nothing by default.
     */
    public static class OnActionListener {
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
        }

        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        }

        public void onPause() {
        }

        public void onDestroy() {
        }
    }

    public static ExActivity getTopActivity() {
        synchronized (sActivities) {
            return sActivities.isEmpty() ? null : sActivities.get(sActivities.size() - 1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityCallbacks.beforeCreate(this);
        beforeOnCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        AbstractCoreApplication.scaleDensity(getResources());
        synchronized (sActivities) {
            sActivities.add(this);
        }
        ExitActivity.mExActivitySet.add(this);
        // Screens with @Subscribe methods get their EventBus events from creation to destruction,
        // so results posted while another screen is in front (e.g. a picker's) still arrive.
        if (hasSubscribers(getClass())) {
            EventBus.getDefault().register(this);
        }
        ActivityCallbacks.afterCreate(this);
    }

    private static boolean hasSubscribers(Class<?> clazz) {
        for (Class<?> c = clazz; c != null && c != ExActivity.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.isAnnotationPresent(Subscribe.class)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs at the start of onCreate, before the window is set up (window flags, orientation,
     * translucent bars).
     */
    protected void beforeOnCreate(Bundle savedInstanceState) {
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityCallbacks.onStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        synchronized (sActivities) {
            sActivities.remove(this);
            sActivities.add(this);
        }
        if (!mResumed) {
            mResumed = true;
            onResumeFirst();
        }
    }

    /**
     * Runs once, on the first onResume.
     */
    protected void onResumeFirst() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (OnActionListener l : listeners()) {
            l.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        mDestroyed = true;
        for (OnActionListener l : listeners()) {
            l.onDestroy();
        }
        closeProgressDialog();
        pauseWakeLock();
        synchronized (sActivities) {
            sActivities.remove(this);
        }
        ExitActivity.mExActivitySet.remove(this);
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (OnActionListener l : listeners()) {
            l.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (OnActionListener l : listeners()) {
            l.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private List<OnActionListener> listeners() {
        synchronized (mActionListeners) {
            return new ArrayList<>(mActionListeners);
        }
    }

    public void addOnActionListener(OnActionListener listener) {
        synchronized (mActionListeners) {
            if (!mActionListeners.contains(listener)) {
                mActionListeners.add(listener);
            }
        }
    }

    public void removeOnActionListener(OnActionListener listener) {
        synchronized (mActionListeners) {
            mActionListeners.remove(listener);
        }
    }

    /**
     * Called by the app's dialogs whose context is this activity, when they are created.
     */
    public void onDialogCreate(Dialog dialog) {
    }

    /**
     * The look of the alert dialogs opened on this screen.
     */
    public AlertDialog.ThemeVer getThemeVer() {
        return AlertDialog.ThemeVer.V0;
    }

    public ExActivity getExActivity() {
        return this;
    }

    /**
     * False once the activity is finishing or destroyed: no dialog may be shown on it then.
     */
    public boolean isActivity() {
        return !isFinishing() && !mDestroyed;
    }

    /**
     * Screens that record history override this.
     */
    public History getHistory() {
        return null;
    }

    public String getAlertWarnTitle() {
        return "提示";
    }

    public void alert(String msg) {
        AlertUtil.alert(this, msg);
    }

    public void alert(String msg, DialogInterface.OnClickListener listener) {
        AlertUtil.alert(this, msg, listener);
    }

    public void alert(String msg, DialogInterface.OnClickListener listener, boolean cancelable) {
        AlertUtil.alert(this, msg, listener, cancelable);
    }

    public void alert(String title, String msg, DialogInterface.OnClickListener listener) {
        AlertUtil.alert(this, title, msg, listener, "确定", true);
    }

    public void toastString(String msg) {
        AlertUtil.toast(this, msg);
    }

    public void showToast(String msg) {
        AlertUtil.toast(this, msg);
    }

    public void showProgressDialog(String msg) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.setMessage(msg);
            return;
        }
        if (!isActivity()) {
            return;
        }
        mProgressDialog = AbProgressDialog.show(this, null, msg);
    }

    public void closeProgressDialog() {
        if (mProgressDialog != null) {
            try {
                mProgressDialog.cancel();
            } catch (Exception e) {
                // the window may be gone already
            }
            mProgressDialog = null;
        }
    }

    /**
     * Leaves the app: ExitActivity finishes every screen and ends the process.
     */
    public void exitSystem() {
        startActivity(new Intent(this, ExitActivity.class));
    }

    /**
     * Keeps the screen on while this activity holds the lock.
     */
    @SuppressWarnings("deprecation")
    public void startWakeLock() {
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm == null) {
                return;
            }
            mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, getClass().getName());
            mWakeLock.setReferenceCounted(false);
        }
        mWakeLock.acquire();
    }

    public void pauseWakeLock() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    /**
     * Keeps param for the screen started next, which takes it with takeForwardParams; the app's
     * Application holds it in between.
     */
    public void putForwardParams(String key, Object param) {
        ((AbstractCoreApplication) getApplication()).putForwardParams(key, param);
    }

    /**
     * Returns the param put under key and removes it.
     */
    @SuppressWarnings("unchecked")
    public <T> T takeForwardParams(String key) {
        return (T) ((AbstractCoreApplication) getApplication()).takeForwardParams(key);
    }

    public Resources getExResources() {
        return getResources();
    }

    private int getIdentifier(String name, String type) {
        return getResources().getIdentifier(name, type, getPackageName());
    }

    public int getRID(String name) {
        return getIdentifier(name, "id");
    }

    public String getRString(String name) {
        int id = getIdentifier(name, "string");
        return id == 0 ? null : getString(id);
    }

    public int getRLayoutID(String name) {
        return getIdentifier(name, "layout");
    }

    public int getRAnimID(String name) {
        return getIdentifier(name, "anim");
    }

    public int getRColorID(String name) {
        return getIdentifier(name, "color");
    }

    public int getRDrawableID(String name) {
        return getIdentifier(name, "drawable");
    }
}
