/*
 * Wraps a UtilCallback that forwards a String result to
 * IOrderReserveDetailActivity._lambda$updateReserve$12, together with values bound when the
 * factory runs: the activity, a ProgressDialogShowControl, two flags and a further UtilCallback.
 */
package com.telnevex.iorder.ui;

import com.telnevex.iorder.dialog.ProgressDialogShowControl;

final class IOrderReserveDetailActivity$$Lambda$13 implements UtilCallback {
    private final IOrderReserveDetailActivity arg$1;
    private final UtilCallback arg$2;
    private final boolean arg$3;
    private final ProgressDialogShowControl arg$4;
    private final boolean arg$5;

    /**
     * arg$5 holds the first flag z and arg$3 holds the second flag z2. callback passes arg$5
     * before arg$3, so reading them in field-number order would silently swap the two booleans.
     */
    private IOrderReserveDetailActivity$$Lambda$13(IOrderReserveDetailActivity iOrderReserveDetailActivity, ProgressDialogShowControl progressDialogShowControl, boolean z, boolean z2, UtilCallback utilCallback) {
        this.arg$1 = iOrderReserveDetailActivity;
        this.arg$4 = progressDialogShowControl;
        this.arg$5 = z;
        this.arg$3 = z2;
        this.arg$2 = utilCallback;
    }

    public static UtilCallback lambdaFactory$(IOrderReserveDetailActivity iOrderReserveDetailActivity, ProgressDialogShowControl progressDialogShowControl, boolean z, boolean z2, UtilCallback utilCallback) {
        return new IOrderReserveDetailActivity$$Lambda$13(iOrderReserveDetailActivity, progressDialogShowControl, z, z2, utilCallback);
    }

    /**
     * A non-String result throws ClassCastException here.
     */
    public void callback(Object obj) {
        IOrderReserveDetailActivity._lambda$updateReserve$12(this.arg$1, this.arg$4, this.arg$5, this.arg$3, this.arg$2, (String) obj);
    }
}
