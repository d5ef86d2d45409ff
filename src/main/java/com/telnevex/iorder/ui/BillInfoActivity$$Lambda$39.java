/*
 * Bridges UseCouponDialog's confirm event to BillInfoActivity. The three strings from onConfirm go
 * in the order received, after the activity captured at creation, to
 * _lambda$onUseCouponClicked$42, so the dialog never needs a direct reference to the activity.
 */
package com.telnevex.iorder.ui;

import com.telnevex.iorder.dialog.UseCouponDialog;

final class BillInfoActivity$$Lambda$39 implements UseCouponDialog.OnConfirmListener {
    private final BillInfoActivity activity;

    private BillInfoActivity$$Lambda$39(BillInfoActivity billInfoActivity) {
        this.activity = billInfoActivity;
    }

    public static UseCouponDialog.OnConfirmListener lambdaFactory$(BillInfoActivity billInfoActivity) {
        return new BillInfoActivity$$Lambda$39(billInfoActivity);
    }

    @Override
    public void onConfirm(String first, String second, String third) {
        BillInfoActivity._lambda$onUseCouponClicked$42(this.activity, first, second, third);
    }
}
