/*
 * UtilCallback that treats its result as an Intent and passes it, with the captured
 * BillInfoActivity, to _lambda$onConnectTableBtnClicked$5.
 */
package com.telnevex.iorder.ui;

import android.content.Intent;

final class BillInfoActivity$$Lambda$5 implements UtilCallback {
    private final BillInfoActivity activity;

    private BillInfoActivity$$Lambda$5(BillInfoActivity billInfoActivity) {
        this.activity = billInfoActivity;
    }

    public static UtilCallback lambdaFactory$(BillInfoActivity billInfoActivity) {
        return new BillInfoActivity$$Lambda$5(billInfoActivity);
    }

    @Override
    public void callback(Object result) {
        // A result that is not an Intent throws ClassCastException before the handler runs.
        BillInfoActivity._lambda$onConnectTableBtnClicked$5(this.activity, (Intent) result);
    }
}
