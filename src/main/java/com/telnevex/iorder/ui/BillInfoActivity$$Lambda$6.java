/*
 * Passes each callback result, cast to OpenBillInfo, together with the captured BillInfoActivity
 * to _lambda$onAddTableBtnClicked$6.
 */
package com.telnevex.iorder.ui;

import com.telnevex.iorder.model.OpenBillInfo;

final class BillInfoActivity$$Lambda$6 implements UtilCallback {
    private final BillInfoActivity activity;

    private BillInfoActivity$$Lambda$6(BillInfoActivity billInfoActivity) {
        this.activity = billInfoActivity;
    }

    public static UtilCallback lambdaFactory$(BillInfoActivity billInfoActivity) {
        return new BillInfoActivity$$Lambda$6(billInfoActivity);
    }

    @Override
    public void callback(Object result) {
        // A result of another type throws ClassCastException at this cast.
        BillInfoActivity._lambda$onAddTableBtnClicked$6(this.activity, (OpenBillInfo) result);
    }
}
