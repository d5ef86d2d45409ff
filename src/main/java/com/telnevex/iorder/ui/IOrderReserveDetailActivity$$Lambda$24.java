/*
 * Routes a UtilCallback result to IOrderReserveDetailActivity._lambda$null$19 for the activity
 * bound by lambdaFactory$. The object is cast to Reserve, so any other type throws
 * ClassCastException.
 */
package com.telnevex.iorder.ui;

import com.telnevex.iorder.db.Reserve;

final class IOrderReserveDetailActivity$$Lambda$24 implements UtilCallback {
    private final IOrderReserveDetailActivity arg$1;

    private IOrderReserveDetailActivity$$Lambda$24(IOrderReserveDetailActivity iOrderReserveDetailActivity) {
        this.arg$1 = iOrderReserveDetailActivity;
    }

    public static UtilCallback lambdaFactory$(IOrderReserveDetailActivity iOrderReserveDetailActivity) {
        return new IOrderReserveDetailActivity$$Lambda$24(iOrderReserveDetailActivity);
    }

    public void callback(Object obj) {
        IOrderReserveDetailActivity._lambda$null$19(this.arg$1, (Reserve) obj);
    }
}
