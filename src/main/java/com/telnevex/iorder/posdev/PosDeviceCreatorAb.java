/*
 * Base creator: create builds a device through newPosDevice and returns it only if the device's
 * create step succeeds, otherwise null. newDevice returns an instance without that step, and the
 * sort order defaults to last.
 */
package com.telnevex.iorder.posdev;

import android.content.Context;

public abstract class PosDeviceCreatorAb implements PosDeviceCreator {


    @Override
    public int getSort() {
        return Integer.MAX_VALUE;
    }

    @Override
    public PosDevice create(Context context) {
        PosDeviceAb posDevice = newPosDevice(context);

        if (posDevice.create()) {
            return posDevice;
        } else {
            return null;
        }
    }

    protected abstract PosDeviceAb newPosDevice(Context context);

    @Override
    public PosDevice newDevice(Context context) {
        return newPosDevice(context);
    }

}
