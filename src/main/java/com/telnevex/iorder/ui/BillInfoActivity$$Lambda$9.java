/*
 * Dialog click listener tied to one BillDish; a click calls _lambda$confirmToStopTimer$10 with the
 * captured activity and dish plus the dialog and button index.
 */
package com.telnevex.iorder.ui;

import android.content.DialogInterface;

import com.telnevex.iorder.db.BillDish;

final class BillInfoActivity$$Lambda$9 implements DialogInterface.OnClickListener {
    private final BillInfoActivity activity;
    private final BillDish         billDish;

    private BillInfoActivity$$Lambda$9(BillInfoActivity billInfoActivity, BillDish billDish) {
        this.activity = billInfoActivity;
        this.billDish = billDish;
    }

    public static DialogInterface.OnClickListener lambdaFactory$(BillInfoActivity billInfoActivity, BillDish billDish) {
        return new BillInfoActivity$$Lambda$9(billInfoActivity, billDish);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The which value is passed through unfiltered, so the handler alone decides how each
        // button is treated.
        BillInfoActivity._lambda$confirmToStopTimer$10(this.activity, this.billDish, dialog, which);
    }
}
