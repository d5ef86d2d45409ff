/*
 * Routes a UtilCallback result to IOrderReserveDetailActivity._lambda$null$20 for the activity
 * bound by lambdaFactory$. The object is cast to IOrderReserveDetailDepositDialog, and any other
 * type throws ClassCastException.
 */
package com.telnevex.iorder.ui;

final class IOrderReserveDetailActivity$$Lambda$23 implements UtilCallback {
    private final IOrderReserveDetailActivity arg$1;

    private IOrderReserveDetailActivity$$Lambda$23(IOrderReserveDetailActivity iOrderReserveDetailActivity) {
        this.arg$1 = iOrderReserveDetailActivity;
    }

    public static UtilCallback lambdaFactory$(IOrderReserveDetailActivity iOrderReserveDetailActivity) {
        return new IOrderReserveDetailActivity$$Lambda$23(iOrderReserveDetailActivity);
    }

    public void callback(Object obj) {
        IOrderReserveDetailActivity._lambda$null$20(this.arg$1, (IOrderReserveDetailDepositDialog) obj);
    }
}
