/*
 * Placeholder caller-ID adapter: both hooks have empty bodies, so app start does nothing and the
 * given CallListener is never called.
 */
package com.telnevex.iorder.call.geartech;

import android.content.Context;

import com.telnevex.iorder.call.CallListener;
import com.telnevex.iorder.call.FixedTelDeviceAdapter;

public class FixedTelDeviceAdapterGearTech implements FixedTelDeviceAdapter {

    @Override
    public void onAppStart(Context context) {
    }

    @Override
    public void listen(Context context, CallListener listener) {
    }
}
