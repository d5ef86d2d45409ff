/*
 * Turns a UtilCallback result into a call to BillInfoActivity._lambda$onModifyTableBtnClicked$2
 * for the captured activity.
 */
package com.telnevex.iorder.ui;

final class BillInfoActivity$$Lambda$3 implements UtilCallback {
    private final BillInfoActivity arg$1;

    private BillInfoActivity$$Lambda$3(BillInfoActivity billInfoActivity) {
        this.arg$1 = billInfoActivity;
    }

    public static UtilCallback lambdaFactory$(BillInfoActivity billInfoActivity) {
        return new BillInfoActivity$$Lambda$3(billInfoActivity);
    }

    /**
     * The untyped result is cast to String, so a non-String value throws ClassCastException here.
     */
    public void callback(Object obj) {
        BillInfoActivity._lambda$onModifyTableBtnClicked$2(this.arg$1, (String) obj);
    }
}
