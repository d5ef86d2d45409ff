/*
 * Restarts CallListenService whenever any broadcast reaches it, whatever the intent's action or
 * extras.
 */
package com.telnevex.iorder.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CallListenServiceKeeper extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("CallListenServiceKeeper", "onReceive");
        CallListenService.start(context);
    }
}
