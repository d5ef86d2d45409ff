/*
 * Turns a UtilCallback result into a call to BillInfoActivity._lambda$batchSignDish$37 for the
 * captured activity.
 */
package com.telnevex.iorder.ui;

final class BillInfoActivity$$Lambda$36 implements UtilCallback {
    private final BillInfoActivity arg$1;

    private BillInfoActivity$$Lambda$36(BillInfoActivity billInfoActivity) {
        this.arg$1 = billInfoActivity;
    }

    public static UtilCallback lambdaFactory$(BillInfoActivity billInfoActivity) {
        return new BillInfoActivity$$Lambda$36(billInfoActivity);
    }

    /**
     * The result is cast to Boolean, so any other type throws ClassCastException here.
     */
    public void callback(Object obj) {
        BillInfoActivity._lambda$batchSignDish$37(this.arg$1, (Boolean) obj);
    }
}
