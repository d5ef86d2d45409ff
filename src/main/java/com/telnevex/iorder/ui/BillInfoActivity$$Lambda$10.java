/*
 * Turns a UtilCallback result into a call to BillInfoActivity._lambda$actionForBillDishAction$11
 * for the captured activity.
 */
package com.telnevex.iorder.ui;

final class BillInfoActivity$$Lambda$10 implements UtilCallback {
    private final BillInfoActivity arg$1;

    private BillInfoActivity$$Lambda$10(BillInfoActivity billInfoActivity) {
        this.arg$1 = billInfoActivity;
    }

    public static UtilCallback lambdaFactory$(BillInfoActivity billInfoActivity) {
        return new BillInfoActivity$$Lambda$10(billInfoActivity);
    }

    /**
     * The untyped result is cast to String, so a non-String value throws ClassCastException here.
     */
    public void callback(Object obj) {
        BillInfoActivity._lambda$actionForBillDishAction$11(this.arg$1, (String) obj);
    }
}
