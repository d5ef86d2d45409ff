/*
 * Forwards a dialog button click to BillInfoActivity._lambda$onCancelPresentDishClicked$24 with
 * the activity and the bill dish captured when the listener was built.
 */
package com.telnevex.iorder.ui;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

import com.telnevex.iorder.db.BillDish;

final class BillInfoActivity$$Lambda$23 implements OnClickListener {
    private final BillInfoActivity arg$1;
    private final BillDish arg$2;

    private BillInfoActivity$$Lambda$23(BillInfoActivity billInfoActivity, BillDish billDish) {
        this.arg$1 = billInfoActivity;
        this.arg$2 = billDish;
    }

    public static OnClickListener lambdaFactory$(BillInfoActivity billInfoActivity, BillDish billDish) {
        return new BillInfoActivity$$Lambda$23(billInfoActivity, billDish);
    }

    /**
     * The captured dish is handed over by reference, so the handler acts on the same BillDish
     * object that was current when the dialog was created.
     */
    public void onClick(DialogInterface dialogInterface, int which) {
        BillInfoActivity._lambda$onCancelPresentDishClicked$24(this.arg$1, this.arg$2, dialogInterface, which);
    }
}
