/*
 * Default FixedTelDeviceAdapter, built on the platform TelephonyManager. It asks for
 * READ_PHONE_STATE when given an Activity, then registers one shared PhoneStateListener that maps
 * call states to CallListener calls. The listener and the CallListener it forwards to are static,
 * so every instance shares them, and each listen call replaces the previous target.
 */
package com.telnevex.iorder.call;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class CallListenAndroid implements FixedTelDeviceAdapter {

    private static final String TAG = CallListenAndroid.class.getSimpleName();
    private static CallListener mCallListener;

    private static final String[] NEED_PERMISSIONS = new String[]{
            Manifest.permission.READ_PHONE_STATE
    };

    /**
     * Collects only the permissions not yet granted and requests them in one system dialog with
     * request code 2199. Nothing is requested when all are granted, and the result goes to the
     * Activity's callback, not here.
     */
    private static void requestPermissions(Activity context) {

        List<String> needGrants = new ArrayList<>();

        for (final String permission : NEED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                needGrants.add(permission);
            } else {
                Log.d(TAG, permission + " allowed.");
            }
        }

        if (needGrants.isEmpty()) {
            return;
        }

        ActivityCompat.requestPermissions(context, needGrants.toArray(new String[0]), 2199);
    }

    private static PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        // IDLE maps to onHungUp, OFFHOOK to onOffHook and RINGING to onRinging; any other state is
        // only logged. Callbacks are skipped while no CallListener has been set.
        public void onCallStateChanged(int state, String incomingNumber) {
            String stateStr;
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    stateStr = "CALL_STATE_IDLE";
                    if (mCallListener != null) {
                        mCallListener.onHungUp(incomingNumber);
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    stateStr = "CALL_STATE_OFFHOOK";
                    if (mCallListener != null) {
                        mCallListener.onOffHook(incomingNumber);
                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    stateStr = "CALL_STATE_RINGING";
                    if (mCallListener != null) {
                        mCallListener.onRinging(incomingNumber);
                    }
                    break;
                default:
                    stateStr = "STATE:" + state;
            }
            Log.d(TAG, "state:" + stateStr + ",phoneNumber:" + incomingNumber);
        }

    };

    @Override
    public void onAppStart(Context context) {
        if (context instanceof Activity) {
            requestPermissions((Activity) context);
        }
    }

    @Override
    public void listen(Context context, CallListener listener) {
        mCallListener = listener;
        // With a non-Activity context, such as a Service, no permission request is made and
        // listening goes ahead with whatever is already granted.
        if (context instanceof Activity) {
            requestPermissions((Activity) context);
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            Log.w(TAG, "can not get TelephonyManager for listen");
            return;
        }

        try {
            // Unregistering first keeps the shared listener from being registered twice when
            // listen runs again. A failure in either call is logged and does not stop the other.
            tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
            Log.w(TAG, "stop listen");
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        try {
            tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }
}
