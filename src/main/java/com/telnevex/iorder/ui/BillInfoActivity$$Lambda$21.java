/*
 * Turns a UtilCallback result into a call to BillInfoActivity._lambda$startDish$22 for the
 * captured activity.
 */
package com.telnevex.iorder.ui;

final class BillInfoActivity$$Lambda$21 implements UtilCallback {
    private final BillInfoActivity arg$1;

    private BillInfoActivity$$Lambda$21(BillInfoActivity billInfoActivity) {
        this.arg$1 = billInfoActivity;
    }

    public static UtilCallback lambdaFactory$(BillInfoActivity billInfoActivity) {
        return new BillInfoActivity$$Lambda$21(billInfoActivity);
    }

    /**
     * The result is cast to Boolean, so any other type throws ClassCastException here.
     */
    public void callback(Object obj) {
        BillInfoActivity._lambda$startDish$22(this.arg$1, (Boolean) obj);
    }
}
