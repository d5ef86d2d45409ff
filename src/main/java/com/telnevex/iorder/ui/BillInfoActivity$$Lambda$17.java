/*
 * Turns a UtilCallback result into a call to BillInfoActivity._lambda$onBackDishClicked$18 for the
 * captured activity.
 */
package com.telnevex.iorder.ui;

final class BillInfoActivity$$Lambda$17 implements UtilCallback {
    private final BillInfoActivity arg$1;

    private BillInfoActivity$$Lambda$17(BillInfoActivity billInfoActivity) {
        this.arg$1 = billInfoActivity;
    }

    public static UtilCallback lambdaFactory$(BillInfoActivity billInfoActivity) {
        return new BillInfoActivity$$Lambda$17(billInfoActivity);
    }

    /**
     * The untyped result is cast to String, so a non-String value throws ClassCastException here.
     */
    public void callback(Object obj) {
        BillInfoActivity._lambda$onBackDishClicked$18(this.arg$1, (String) obj);
    }
}
