/*
 * Routes a UtilCallback result to IOrderReserveDetailActivity._lambda$showReserve$5 for the
 * activity bound by lambdaFactory$. The object is cast to View, so any other type throws
 * ClassCastException.
 */
package com.telnevex.iorder.ui;

import android.view.View;

final class IOrderReserveDetailActivity$$Lambda$6 implements UtilCallback {
    private final IOrderReserveDetailActivity arg$1;

    private IOrderReserveDetailActivity$$Lambda$6(IOrderReserveDetailActivity iOrderReserveDetailActivity) {
        this.arg$1 = iOrderReserveDetailActivity;
    }

    public static UtilCallback lambdaFactory$(IOrderReserveDetailActivity iOrderReserveDetailActivity) {
        return new IOrderReserveDetailActivity$$Lambda$6(iOrderReserveDetailActivity);
    }

    public void callback(Object obj) {
        IOrderReserveDetailActivity._lambda$showReserve$5(this.arg$1, (View) obj);
    }
}
