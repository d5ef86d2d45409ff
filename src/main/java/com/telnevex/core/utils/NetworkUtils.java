/*
 * Answers whether a network is connected or is WiFi, and passes connectivity changes to registered
 * listeners. The first addListener call that finds a context registers one broadcast receiver. On
 * each later change, that receiver looks up the active network once and hands the same NetworkInfo
 * to every listener in the shared static list.
 */
package com.telnevex.core.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telnevex.core.app.ApplicationUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NetworkUtils {

    public interface OnNetworkChangedListener {
        /**
         * info is the active network after the change, null when there is none.
         */
        void onChanged(NetworkInfo info);
    }

    /**
     * Copy-on-write, so the receiver can iterate while addListener adds; a listener added twice is
     * called twice.
     */
    private static final List<OnNetworkChangedListener> sListeners = new CopyOnWriteArrayList<>();
    /**
     * Set only once a receiver is really registered, and checked under the class lock of
     * addListener, so at most one receiver exists.
     */
    private static boolean sReceiverRegistered = false;

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * True when some network is connected.
     */
    public static boolean isAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * True when the connected network is WiFi.
     */
    public static boolean isWiFiActive() {
        NetworkInfo info = getActiveNetworkInfo(ApplicationUtils.getContext());
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Calls listener on every later connectivity change.
     */
    public static synchronized void addListener(OnNetworkChangedListener listener) {
        sListeners.add(listener);
        if (sReceiverRegistered) {
            return;
        }
        Context context = ApplicationUtils.getContext();
        // Without a context, the listener stays in the list but no receiver exists yet. The next
        // addListener call that finds a context registers the receiver, and this earlier listener
        // is then called too.
        if (context == null) {
            return;
        }
        sReceiverRegistered = true;
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // the sticky broadcast delivered at registration is not a change
                if (isInitialStickyBroadcast()) {
                    return;
                }
                NetworkInfo info = getActiveNetworkInfo(ctx);
                for (OnNetworkChangedListener l : sListeners) {
                    l.onChanged(info);
                }
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
