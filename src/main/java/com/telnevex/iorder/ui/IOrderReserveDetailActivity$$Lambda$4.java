/*
 * Forwards a Reserve result to IOrderReserveDetailActivity._lambda$loadReserveDetail$3, along with
 * the activity and an Integer fixed when lambdaFactory$ runs. The same Integer therefore travels
 * with every callback from this instance.
 */
package com.telnevex.iorder.ui;

import com.telnevex.iorder.db.Reserve;

final class IOrderReserveDetailActivity$$Lambda$4 implements UtilCallback {
    private final IOrderReserveDetailActivity arg$1;
    private final Integer arg$2;

    private IOrderReserveDetailActivity$$Lambda$4(IOrderReserveDetailActivity iOrderReserveDetailActivity, Integer num) {
        this.arg$1 = iOrderReserveDetailActivity;
        this.arg$2 = num;
    }

    public static UtilCallback lambdaFactory$(IOrderReserveDetailActivity iOrderReserveDetailActivity, Integer num) {
        return new IOrderReserveDetailActivity$$Lambda$4(iOrderReserveDetailActivity, num);
    }

    /**
     * A result that is not a Reserve throws ClassCastException, and null passes through.
     */
    public void callback(Object obj) {
        IOrderReserveDetailActivity._lambda$loadReserveDetail$3(this.arg$1, this.arg$2, (Reserve) obj);
    }
}
