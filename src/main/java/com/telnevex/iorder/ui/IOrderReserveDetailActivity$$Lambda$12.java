/*
 * Wraps a UtilCallback that forwards a String result to
 * IOrderReserveDetailActivity._lambda$cancelReserve$11, together with four values bound when the
 * factory runs: the activity, a ProgressDialogShowControl, a flag and a further UtilCallback.
 */
package com.telnevex.iorder.ui;

import com.telnevex.iorder.dialog.ProgressDialogShowControl;

final class IOrderReserveDetailActivity$$Lambda$12 implements UtilCallback {
    private final IOrderReserveDetailActivity arg$1;
    private final UtilCallback arg$2;
    private final boolean arg$3;
    private final ProgressDialogShowControl arg$4;

    /**
     * The fields are numbered in reverse of the parameter order. arg$4 holds the first parameter
     * after the activity, so callback must read arg$4, arg$3, arg$2 to keep the constructor's
     * order.
     */
    private IOrderReserveDetailActivity$$Lambda$12(IOrderReserveDetailActivity iOrderReserveDetailActivity, ProgressDialogShowControl progressDialogShowControl, boolean z, UtilCallback utilCallback) {
        this.arg$1 = iOrderReserveDetailActivity;
        this.arg$4 = progressDialogShowControl;
        this.arg$3 = z;
        this.arg$2 = utilCallback;
    }

    public static UtilCallback lambdaFactory$(IOrderReserveDetailActivity iOrderReserveDetailActivity, ProgressDialogShowControl progressDialogShowControl, boolean z, UtilCallback utilCallback) {
        return new IOrderReserveDetailActivity$$Lambda$12(iOrderReserveDetailActivity, progressDialogShowControl, z, utilCallback);
    }

    /**
     * A non-String result throws ClassCastException here.
     */
    public void callback(Object obj) {
        IOrderReserveDetailActivity._lambda$cancelReserve$11(this.arg$1, this.arg$4, this.arg$3, this.arg$2, (String) obj);
    }
}
