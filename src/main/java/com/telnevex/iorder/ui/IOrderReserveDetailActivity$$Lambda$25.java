/*
 * Routes a UtilCallback result to IOrderReserveDetailActivity._lambda$null$16 for the activity
 * bound by lambdaFactory$. The object is cast to Boolean, so any other type throws
 * ClassCastException.
 */
package com.telnevex.iorder.ui;

final class IOrderReserveDetailActivity$$Lambda$25 implements UtilCallback {
    private final IOrderReserveDetailActivity arg$1;

    private IOrderReserveDetailActivity$$Lambda$25(IOrderReserveDetailActivity iOrderReserveDetailActivity) {
        this.arg$1 = iOrderReserveDetailActivity;
    }

    public static UtilCallback lambdaFactory$(IOrderReserveDetailActivity iOrderReserveDetailActivity) {
        return new IOrderReserveDetailActivity$$Lambda$25(iOrderReserveDetailActivity);
    }

    public void callback(Object obj) {
        IOrderReserveDetailActivity._lambda$null$16(this.arg$1, (Boolean) obj);
    }
}
