/*
 * Forwards each callback result, cast to String, with the activity captured at creation to
 * BillInfoActivity._lambda$null$50.
 */
package com.telnevex.iorder.ui;

final class BillInfoActivity$$Lambda$48 implements UtilCallback {
    private final BillInfoActivity activity;

    private BillInfoActivity$$Lambda$48(BillInfoActivity billInfoActivity) {
        this.activity = billInfoActivity;
    }

    public static UtilCallback lambdaFactory$(BillInfoActivity billInfoActivity) {
        return new BillInfoActivity$$Lambda$48(billInfoActivity);
    }

    @Override
    public void callback(Object result) {
        // A null result passes the cast and reaches the handler as null.
        BillInfoActivity._lambda$null$50(this.activity, (String) result);
    }
}
