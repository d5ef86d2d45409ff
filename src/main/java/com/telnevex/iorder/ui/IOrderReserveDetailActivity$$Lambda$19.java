/*
 * Routes a UtilCallback result to
 * IOrderReserveDetailActivity._lambda$on_fl_deposit_amount_click$21 for the activity bound by
 * lambdaFactory$. The object is cast to Boolean, so any other type throws ClassCastException.
 */
package com.telnevex.iorder.ui;

final class IOrderReserveDetailActivity$$Lambda$19 implements UtilCallback {
    private final IOrderReserveDetailActivity arg$1;

    private IOrderReserveDetailActivity$$Lambda$19(IOrderReserveDetailActivity iOrderReserveDetailActivity) {
        this.arg$1 = iOrderReserveDetailActivity;
    }

    public static UtilCallback lambdaFactory$(IOrderReserveDetailActivity iOrderReserveDetailActivity) {
        return new IOrderReserveDetailActivity$$Lambda$19(iOrderReserveDetailActivity);
    }

    public void callback(Object obj) {
        IOrderReserveDetailActivity._lambda$on_fl_deposit_amount_click$21(this.arg$1, (Boolean) obj);
    }
}
