/*
 * Casts each callback result to String and passes it, with the captured activity, to
 * _lambda$onPreSettleBtnClicked$51.
 */
package com.telnevex.iorder.ui;

final class BillInfoActivity$$Lambda$47 implements UtilCallback {
    private final BillInfoActivity activity;

    private BillInfoActivity$$Lambda$47(BillInfoActivity billInfoActivity) {
        this.activity = billInfoActivity;
    }

    public static UtilCallback lambdaFactory$(BillInfoActivity billInfoActivity) {
        return new BillInfoActivity$$Lambda$47(billInfoActivity);
    }

    @Override
    public void callback(Object result) {
        // A result of another type throws ClassCastException here, before the activity is reached.
        BillInfoActivity._lambda$onPreSettleBtnClicked$51(this.activity, (String) result);
    }
}
