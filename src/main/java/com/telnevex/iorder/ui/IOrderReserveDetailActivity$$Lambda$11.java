/*
 * Turns a two-argument UtilCallback into a call on
 * IOrderReserveDetailActivity._lambda$on_tv_cancel_reserve_click$10, with the activity held in
 * arg$1.
 */
package com.telnevex.iorder.ui;

final class IOrderReserveDetailActivity$$Lambda$11 implements UtilCallbackTwoParam {
    private final IOrderReserveDetailActivity arg$1;

    private IOrderReserveDetailActivity$$Lambda$11(IOrderReserveDetailActivity iOrderReserveDetailActivity) {
        this.arg$1 = iOrderReserveDetailActivity;
    }

    public static UtilCallbackTwoParam lambdaFactory$(IOrderReserveDetailActivity iOrderReserveDetailActivity) {
        return new IOrderReserveDetailActivity$$Lambda$11(iOrderReserveDetailActivity);
    }

    /**
     * The first argument is cast to String and the second to Boolean. Any other type throws
     * ClassCastException, and null passes through.
     */
    public void callback(Object obj, Object obj2) {
        IOrderReserveDetailActivity._lambda$on_tv_cancel_reserve_click$10(this.arg$1, (String) obj, (Boolean) obj2);
    }
}
