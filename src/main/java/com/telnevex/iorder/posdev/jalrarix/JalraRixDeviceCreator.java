/*
 * Detects this POS hardware, by the platform SDK check or the mini model name, caches the answer,
 * and creates the matching device object.
 */
package com.telnevex.iorder.posdev.jalrarix;

import android.content.Context;

import cn.weipass.pos.sdk.impl.WeiposImpl;

import com.telnevex.iorder.posdev.PosDeviceAb;
import com.telnevex.iorder.posdev.PosDeviceCreatorAb;

public class JalraRixDeviceCreator extends PosDeviceCreatorAb {
    /**
     * Null until the first isLocalPos call; afterwards it holds the cached detection result for
     * the rest of the process.
     */
    private static Boolean isJalraRix = null;

    @Override
    public boolean isLocalPos(Context context) {
        if (isJalraRix == null)
            isJalraRix = isJalraRix();
        return isJalraRix;
    }

    private static synchronized boolean isJalraRix() {
        return WeiposImpl.IsWeiposDevice() || isJalraRixMini();
    }

    private static boolean isJalraRixMini() {
        return "WPOS-MINI".equals(android.os.Build.MODEL);
    }

    @Override
    protected PosDeviceAb newPosDevice(Context context) {
        return new JalraRixPosDevice(context);
    }
}
