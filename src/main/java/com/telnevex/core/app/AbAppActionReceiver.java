package com.telnevex.core.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the app-wide broadcasts (time tick, connectivity change) once registered by onCreate and
 * hands them to the listeners added for each action. Listeners stay registered until they are
 * removed.
 */
public abstract class AbAppActionReceiver extends BroadcastReceiver {

    private static final List<AppActionListener> sTimeTickListeners = new ArrayList<>();
    private static final List<AppActionListener> sConnectivityListeners = new ArrayList<>();

    public static void addTimeTick(DefaultAppActionListener listener) {
        synchronized (sTimeTickListeners) {
            sTimeTickListeners.add(listener);
        }
    }

    public static void removeTimeTick(DefaultAppActionListener listener) {
        synchronized (sTimeTickListeners) {
            sTimeTickListeners.remove(listener);
        }
    }

    public static void addConnectivity(DefaultAppActionListener listener) {
        synchronized (sConnectivityListeners) {
            sConnectivityListeners.add(listener);
        }
    }

    /**
     * Registers this receiver on the application context. ACTION_TIME_TICK is delivered only to
     * receivers registered in code.
     */
    public void onCreate(Context application) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        application.registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        List<AppActionListener> listeners;
        if (Intent.ACTION_TIME_TICK.equals(action)) {
            listeners = copy(sTimeTickListeners);
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            listeners = copy(sConnectivityListeners);
        } else {
            return;
        }
        for (AppActionListener listener : listeners) {
            listener.onReceiveBroadcast(action, intent);
        }
    }

    private static List<AppActionListener> copy(List<AppActionListener> list) {
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }
}
