/*
 * Recognizes the POS hardware only when model, brand and display build string all match fixed
 * values, then creates the device; nothing is cached.
 */
package com.telnevex.iorder.posdev.meituan;

import android.content.Context;

import com.telnevex.iorder.posdev.PosDeviceAb;
import com.telnevex.iorder.posdev.PosDeviceCreatorAb;

public class MTDeviceCreator extends PosDeviceCreatorAb {
    @Override
    public boolean isLocalPos(Context context) {
        return "APOS A8".equals(android.os.Build.MODEL)
                && "LANDI".equals(android.os.Build.BRAND)
                && "LMY47V".equals(android.os.Build.DISPLAY);
    }

    @Override
    protected PosDeviceAb newPosDevice(Context context) {
        return new MTPosDevice(context);
    }
}
