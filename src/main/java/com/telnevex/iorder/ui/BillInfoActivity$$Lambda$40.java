/*
 * Turns a dialog button click into a call on BillInfoActivity, forwarding the dialog and the
 * clicked index together with the activity and the ThirdCouponType array captured when the
 * listener was built.
 */
package com.telnevex.iorder.ui;

import android.content.DialogInterface;

import com.telnevex.iorder.ui.commons.ThirdCouponType;

final class BillInfoActivity$$Lambda$40 implements DialogInterface.OnClickListener {
    private final BillInfoActivity  activity;
    /**
     * Only the array reference is stored, so element changes made after lambdaFactory$ are seen
     * when the click arrives.
     */
    private final ThirdCouponType[] couponTypes;

    private BillInfoActivity$$Lambda$40(BillInfoActivity billInfoActivity, ThirdCouponType[] thirdCouponTypes) {
        this.activity = billInfoActivity;
        this.couponTypes = thirdCouponTypes;
    }

    public static DialogInterface.OnClickListener lambdaFactory$(BillInfoActivity billInfoActivity, ThirdCouponType[] thirdCouponTypes) {
        return new BillInfoActivity$$Lambda$40(billInfoActivity, thirdCouponTypes);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        BillInfoActivity._lambda$onCancelUseCouponClicked$43(this.activity, this.couponTypes, dialog, which);
    }
}
