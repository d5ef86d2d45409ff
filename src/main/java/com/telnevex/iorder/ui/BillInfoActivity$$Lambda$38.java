/*
 * Adapts UtilCallback to BillInfoActivity: each result is cast to String and passed, with the
 * activity captured by lambdaFactory$, to BillInfoActivity._lambda$checkOut$41, which does the
 * actual work.
 */
package com.telnevex.iorder.ui;

final class BillInfoActivity$$Lambda$38 implements UtilCallback {
    private final BillInfoActivity activity;

    private BillInfoActivity$$Lambda$38(BillInfoActivity billInfoActivity) {
        this.activity = billInfoActivity;
    }

    public static UtilCallback lambdaFactory$(BillInfoActivity billInfoActivity) {
        return new BillInfoActivity$$Lambda$38(billInfoActivity);
    }

    @Override
    public void callback(Object result) {
        BillInfoActivity._lambda$checkOut$41(this.activity, (String) result);
    }
}
