/*
 * For every broadcast it receives, whatever the action, tells the application to remove its
 * screen-off dialog.
 */
package com.telnevex.core.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenOnOffReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ExApplication.get().removeScreenOffDialog();
    }
}
