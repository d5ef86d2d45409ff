package com.telnevex.core.app;

import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * App action listener whose hooks do nothing; subclasses override the ones they need.
 */
public class DefaultAppActionListener implements AppActionListener {

    @Override
    public void onReceiveBroadcast(String action, Intent intent) {
        if (Intent.ACTION_TIME_TICK.equals(action)) {
            onReceiveTimeTick(intent);
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            onReceiveConnectivityChange(intent);
        }
    }

    public void onReceiveTimeTick(Intent intent) {
    }

    public void onReceiveConnectivityChange(Intent intent) {
    }
}
