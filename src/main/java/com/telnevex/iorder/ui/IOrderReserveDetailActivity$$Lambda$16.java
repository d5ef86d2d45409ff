/*
 * Routes a UtilCallback result to IOrderReserveDetailActivity._lambda$on_tv_back_click$15 for the
 * activity bound by lambdaFactory$. The incoming object is cast to Boolean, so any other type
 * throws ClassCastException.
 */
package com.telnevex.iorder.ui;

final class IOrderReserveDetailActivity$$Lambda$16 implements UtilCallback {
    private final IOrderReserveDetailActivity arg$1;

    private IOrderReserveDetailActivity$$Lambda$16(IOrderReserveDetailActivity iOrderReserveDetailActivity) {
        this.arg$1 = iOrderReserveDetailActivity;
    }

    public static UtilCallback lambdaFactory$(IOrderReserveDetailActivity iOrderReserveDetailActivity) {
        return new IOrderReserveDetailActivity$$Lambda$16(iOrderReserveDetailActivity);
    }

    public void callback(Object obj) {
        IOrderReserveDetailActivity._lambda$on_tv_back_click$15(this.arg$1, (Boolean) obj);
    }
}
