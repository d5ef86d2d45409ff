/*
 * Turns a View click into a call on IOrderReserveDetailActivity: lambdaFactory$ binds the
 * activity, and each onClick passes it and the clicked view to the static _lambda$onCreate$0.
 */
package com.telnevex.iorder.ui;

import android.view.View;

final class IOrderReserveDetailActivity$$Lambda$1 implements View.OnClickListener {
    private final IOrderReserveDetailActivity arg$1;

    private IOrderReserveDetailActivity$$Lambda$1(IOrderReserveDetailActivity iOrderReserveDetailActivity) {
        this.arg$1 = iOrderReserveDetailActivity;
    }

    public static View.OnClickListener lambdaFactory$(IOrderReserveDetailActivity iOrderReserveDetailActivity) {
        return new IOrderReserveDetailActivity$$Lambda$1(iOrderReserveDetailActivity);
    }

    public void onClick(View view) {
        IOrderReserveDetailActivity._lambda$onCreate$0(this.arg$1, view);
    }
}
