/*
 * Carries call-state events inside the app as broadcasts. broadcast passes the state name and
 * number through DESUtils.encryptDES and sends them with this package set. The registered receiver
 * reverses them with decryptDES and fans the event out to every listener added through
 * addListener. start must run before broadcasts are delivered, and each call registers another
 * receiver instance.
 */
package com.telnevex.iorder.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.telnevex.iorder.utils.DESUtils;
import com.qualenix.logger.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CallListenReceiver extends BroadcastReceiver {

    public static final String ACTION = "com.telnevex.receiver.CALL_LISTEN";
    private static final String PWD = "CHANGEME";

    /**
     * Guarded by synchronizing on the set itself. Because it is a HashSet, adding the same
     * listener twice keeps one entry.
     */
    private static final Set<CallListener> listenerSet = new HashSet<>();

    public static void addListener(CallListener listener) {
        synchronized (listenerSet) {
            listenerSet.add(listener);
        }
    }

    public static void removeListener(CallListener listener) {
        synchronized (listenerSet) {
            listenerSet.remove(listener);
        }
    }

    public static synchronized void start(Context context) {
        IntentFilter intentFilter = new IntentFilter(ACTION);
        context.getApplicationContext().registerReceiver(new CallListenReceiver(), intentFilter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // valueOf throws if the decoded text is not one of the three enum names, so the state
        // extra must come from broadcast.
        CallState state = CallState.valueOf(DESUtils.decryptDES(intent.getStringExtra("state"), PWD));
        String phoneNumber = DESUtils.decryptDES(intent.getStringExtra("phoneNumber"), PWD);

        Log.d("CallListenReceiver", "onReceive state:" + state + " , phoneNumber: " + phoneNumber);

        // Events with a null or empty number are dropped, so no listener hears them.
        if (phoneNumber == null || phoneNumber.length() == 0) {
            return;
        }
        final List<CallListener> fireListenerList;
        synchronized (listenerSet) {
            // Listeners are copied under the lock and called outside it, so a callback can add or
            // remove listeners without blocking or disturbing the loop.
            fireListenerList = new ArrayList<>(listenerSet);
        }
        for (CallListener listener : fireListenerList) {
            switch (state) {
                case HUNG_UP:
                    listener.onHungUp(phoneNumber);
                    break;
                case OFF_HOOK:
                    listener.onOffHook(phoneNumber);
                    break;
                case RINGING:
                    listener.onRinging(phoneNumber);
                    break;
            }
        }
    }

    public static void broadcast(Context context, CallState state, String phoneNumber) {
        Log.d("CallListenReceiver", "broadcast state: " + state + " , phoneNumber: " + phoneNumber);

        Intent intent = new Intent(ACTION);
        intent.setPackage(context.getPackageName());
        intent.putExtra("state", DESUtils.encryptDES(state.name(), PWD));
        intent.putExtra("phoneNumber", DESUtils.encryptDES(phoneNumber, PWD));
        context.getApplicationContext().sendBroadcast(intent);
    }

    public enum CallState {
        HUNG_UP, OFF_HOOK, RINGING
    }

}
