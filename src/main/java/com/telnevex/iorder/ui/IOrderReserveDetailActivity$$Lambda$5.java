/*
 * Routes a UtilCallback result to IOrderReserveDetailActivity._lambda$loadReserveDishList$4 for
 * the activity bound by lambdaFactory$.
 */
package com.telnevex.iorder.ui;

import java.util.List;

final class IOrderReserveDetailActivity$$Lambda$5 implements UtilCallback {
    private final IOrderReserveDetailActivity arg$1;

    private IOrderReserveDetailActivity$$Lambda$5(IOrderReserveDetailActivity iOrderReserveDetailActivity) {
        this.arg$1 = iOrderReserveDetailActivity;
    }

    public static UtilCallback lambdaFactory$(IOrderReserveDetailActivity iOrderReserveDetailActivity) {
        return new IOrderReserveDetailActivity$$Lambda$5(iOrderReserveDetailActivity);
    }

    /**
     * The cast is to a raw List, so the element types are not checked at this point.
     */
    public void callback(Object obj) {
        IOrderReserveDetailActivity._lambda$loadReserveDishList$4(this.arg$1, (List) obj);
    }
}
