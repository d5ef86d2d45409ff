/*
 * Detects a LaKaLa terminal by whether a service for the lkl_cloudpos_mid_service action can be
 * bound. The result is cached in a static field after the first probe and reused by later
 * isLocalPos calls. newPosDevice builds a LaKaLaPosDevice.
 */
package com.telnevex.iorder.posdev.lakala;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.telnevex.core.app.ExApplication;
import com.telnevex.iorder.posdev.PosDeviceAb;
import com.telnevex.iorder.posdev.PosDeviceCreatorAb;
import com.telnevex.iorder.utils.ExplicitIntentUtil;

public class LaKaLaDeviceCreator extends PosDeviceCreatorAb {

    private static final String LKL_SERVICE_ACTION = "lkl_cloudpos_mid_service";

    private static Boolean isLakala = null;

    @Override
    public boolean isLocalPos(Context context) {
        if (isLakala == null) {
            isLakala = __isLakala(context);
        }
        return isLakala;
    }

    @Override
    protected PosDeviceAb newPosDevice(Context context) {
        return new LaKaLaPosDevice(context);
    }

    private static synchronized boolean __isLakala(Context context) {
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {

            }
        };

        try {
            Intent intent = new Intent();
            intent.setAction(LKL_SERVICE_ACTION);

            // Converts the action-only intent into an explicit one, because bindService rejects
            // implicit service intents on current Android.
            intent = ExplicitIntentUtil.getExplicitIntent(ExApplication.get(),
                    intent);

            // A true result from bindService is taken as proof the device is present; the empty
            // connection means the service itself is never used.
            return context.bindService(intent, connection, Context.BIND_AUTO_CREATE);// 绑定服务设备
        } catch (Exception e) {
            // Any exception during the probe counts as "not a LaKaLa device".
            return false;
        } finally {
            try {
                // Unbinds at once so the probe holds no binding; unbind errors, such as when the
                // bind never registered, are ignored.
                context.unbindService(connection);
            } catch (Exception e) {
            }
        }
    }

}
