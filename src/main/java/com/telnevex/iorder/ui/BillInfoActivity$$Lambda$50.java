/*
 * Delivers a BillInfo result to the activity captured at creation by casting it and calling
 * _lambda$null$38.
 */
package com.telnevex.iorder.ui;

import com.telnevex.iorder.db.BillInfo;

final class BillInfoActivity$$Lambda$50 implements UtilCallback {
    private final BillInfoActivity activity;

    private BillInfoActivity$$Lambda$50(BillInfoActivity billInfoActivity) {
        this.activity = billInfoActivity;
    }

    public static UtilCallback lambdaFactory$(BillInfoActivity billInfoActivity) {
        return new BillInfoActivity$$Lambda$50(billInfoActivity);
    }

    @Override
    public void callback(Object result) {
        // A null result passes the cast, so the handler can receive a null BillInfo.
        BillInfoActivity._lambda$null$38(this.activity, (BillInfo) result);
    }
}
