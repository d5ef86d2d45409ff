/*
 * Packages a call to IOrderReserveDetailActivity._lambda$showReserve$6 as a Runnable. Beyond the
 * activity bound by lambdaFactory$, nothing is passed, so each run repeats the same call.
 */
package com.telnevex.iorder.ui;

final class IOrderReserveDetailActivity$$Lambda$7 implements Runnable {
    private final IOrderReserveDetailActivity arg$1;

    private IOrderReserveDetailActivity$$Lambda$7(IOrderReserveDetailActivity iOrderReserveDetailActivity) {
        this.arg$1 = iOrderReserveDetailActivity;
    }

    public static Runnable lambdaFactory$(IOrderReserveDetailActivity iOrderReserveDetailActivity) {
        return new IOrderReserveDetailActivity$$Lambda$7(iOrderReserveDetailActivity);
    }

    public void run() {
        IOrderReserveDetailActivity._lambda$showReserve$6(this.arg$1);
    }
}
