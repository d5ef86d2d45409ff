/*
 * Forwards a dialog button click to BillInfoActivity._lambda$onConfirmWeightDishClicked$16 with
 * the activity, the ConfirmWeightViewHolder and the bill dish captured when the listener was made.
 */
package com.telnevex.iorder.ui;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

import com.telnevex.iorder.db.BillDish;

final class BillInfoActivity$$Lambda$15 implements OnClickListener {
    private final BillInfoActivity arg$1;
    /**
     * The holder is kept by reference, so the handler works on the same view holder and its
     * current view contents rather than a snapshot taken at creation.
     */
    private final BillInfoActivity.ConfirmWeightViewHolder arg$2;
    private final BillDish arg$3;

    private BillInfoActivity$$Lambda$15(BillInfoActivity billInfoActivity, BillInfoActivity.ConfirmWeightViewHolder confirmWeightViewHolder, BillDish billDish) {
        this.arg$1 = billInfoActivity;
        this.arg$2 = confirmWeightViewHolder;
        this.arg$3 = billDish;
    }

    public static OnClickListener lambdaFactory$(BillInfoActivity billInfoActivity, BillInfoActivity.ConfirmWeightViewHolder confirmWeightViewHolder, BillDish billDish) {
        return new BillInfoActivity$$Lambda$15(billInfoActivity, confirmWeightViewHolder, billDish);
    }

    /**
     * Captured values go first and the dialog and button index last, matching the parameter order
     * of the static handler.
     */
    public void onClick(DialogInterface dialogInterface, int which) {
        BillInfoActivity._lambda$onConfirmWeightDishClicked$16(this.arg$1, this.arg$2, this.arg$3, dialogInterface, which);
    }
}
