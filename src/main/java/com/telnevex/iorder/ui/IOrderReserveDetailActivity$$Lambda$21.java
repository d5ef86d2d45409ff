/*
 * Routes a UtilCallback result to IOrderReserveDetailActivity._lambda$sendSmsByWeixin$23 for the
 * activity bound by lambdaFactory$. The object is cast to String, so a value of another type
 * throws ClassCastException.
 */
package com.telnevex.iorder.ui;

final class IOrderReserveDetailActivity$$Lambda$21 implements UtilCallback {
    private final IOrderReserveDetailActivity arg$1;

    private IOrderReserveDetailActivity$$Lambda$21(IOrderReserveDetailActivity iOrderReserveDetailActivity) {
        this.arg$1 = iOrderReserveDetailActivity;
    }

    public static UtilCallback lambdaFactory$(IOrderReserveDetailActivity iOrderReserveDetailActivity) {
        return new IOrderReserveDetailActivity$$Lambda$21(iOrderReserveDetailActivity);
    }

    public void callback(Object obj) {
        IOrderReserveDetailActivity._lambda$sendSmsByWeixin$23(this.arg$1, (String) obj);
    }
}
