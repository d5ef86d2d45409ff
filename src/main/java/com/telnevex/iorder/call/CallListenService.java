/*
 * Runs call listening in a long-lived service. onCreate goes foreground on Android O and later,
 * starts CallListenTool with a listener that rebroadcasts each event through CallListenReceiver,
 * and announces its creation by broadcast. When its task is removed or it is destroyed, it sends a
 * keep-alive action broadcast. CallListenServiceKeeper restarts the service on any broadcast it
 * receives.
 */
package com.telnevex.iorder.call;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.telnevex.core.app.ExApplication;
import com.telnevex.core.utils.RUtils;
import com.telnevex.iorder.R;
import com.qualenix.logger.Log;

import java.util.List;

public class CallListenService extends Service {

    private static final String TAG = CallListenService.class.getSimpleName();
    /**
     * Set to the running instance in onCreate and not cleared in onDestroy.
     */
    public static CallListenService INS;

    /**
     * Returns true only on the plain startService path. On Android O and later it returns false,
     * because the service must then call startForeground itself, which onCreate does through
     * showNotification.
     */
    public static boolean start(Context context) {
        final Intent intent = new Intent(context.getApplicationContext(), CallListenService.class);
        intent.setPackage(context.getPackageName());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getApplicationContext().startForegroundService(intent);
            return false;
        } else {
            context.getApplicationContext().startService(intent);
            return true;
        }
    }

    public static boolean isRunning() {

        // Scans every running service the system reports and matches this class by name.
        ActivityManager manager = (ActivityManager) ExApplication.get().getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (CallListenService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void showNotification() {
        Log.d(TAG, "showNotification");
        // Below O no channel or foreground notification is created, so the service runs as an
        // ordinary background service there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String CHANNEL_NAME = RUtils.getString(R.string.app_name);
            final NotificationChannel notificationChannel = new NotificationChannel(getPackageName(), CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(notificationChannel);
            // The channel id is the package name, so repeated onCreate calls reuse the same
            // channel. Notification id 1 is used because startForeground needs a non-zero id.
            startForeground(1, new Notification.Builder(getApplicationContext(), getPackageName())
                    .setSmallIcon(getApplicationInfo().icon)
                    .build());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate.");

        INS = this;

        showNotification();
        // Each phone event becomes an app broadcast instead of being handled here, so
        // CallListenReceiver listeners in any component of the app receive it.
        CallListenTool.listen(this, new CallListener() {
            @Override
            public void onHungUp(String phoneNumber) {
                CallListenReceiver.broadcast(CallListenService.this, CallListenReceiver.CallState.HUNG_UP, phoneNumber);
            }

            @Override
            public void onOffHook(String phoneNumber) {
                CallListenReceiver.broadcast(CallListenService.this, CallListenReceiver.CallState.OFF_HOOK, phoneNumber);
            }

            @Override
            public void onRinging(String phoneNumber) {
                CallListenReceiver.broadcast(CallListenService.this, CallListenReceiver.CallState.RINGING, phoneNumber);
            }
        });
        sendIntentAction("com.telnevex.iorder.call.CallListenServiceCreateAction");
    }

    private void sendIntentAction(String action) {
        final Intent mIntent = new Intent(action);
        mIntent.setPackage(getPackageName());
        getApplicationContext().sendBroadcast(mIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind.");
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand.");
        // START_STICKY asks the system to recreate the service after its process is killed.
        return START_STICKY;
    }

    // 当任务从最近使用的应用列表中移除时调用此方法
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(TAG, "onTaskRemoved.");
        super.onTaskRemoved(rootIntent);
        restartService();
    }

    private void restartService() {
        // The keep-alive action is sent with this package set, so only this app's receivers get
        // it.
        sendIntentAction("com.telnevex.iorder.call.KeepAliveServiceAction");
        try {
            Thread.sleep(3);
        } catch (InterruptedException e) {
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy.");
        restartService();
    }
}
