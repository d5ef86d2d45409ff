/*
 * Pairs a String fixed at creation with the String result that arrives later, calling
 * _lambda$onUseCouponSuccess$49 on the captured activity with the stored value first and the
 * result second.
 */
package com.telnevex.iorder.ui;

final class BillInfoActivity$$Lambda$46 implements UtilCallback {
    private final BillInfoActivity activity;
    private final String           value;

    private BillInfoActivity$$Lambda$46(BillInfoActivity billInfoActivity, String value) {
        this.activity = billInfoActivity;
        this.value = value;
    }

    public static UtilCallback lambdaFactory$(BillInfoActivity billInfoActivity, String value) {
        return new BillInfoActivity$$Lambda$46(billInfoActivity, value);
    }

    @Override
    public void callback(Object result) {
        BillInfoActivity._lambda$onUseCouponSuccess$49(this.activity, this.value, (String) result);
    }
}
