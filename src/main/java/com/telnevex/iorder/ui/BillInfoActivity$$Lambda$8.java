/*
 * Dialog click listener bound to an activity, a List and one BillDish; each click passes those
 * three plus the dialog and the clicked index to _lambda$onItemClick$9.
 */
package com.telnevex.iorder.ui;

import android.content.DialogInterface;

import com.telnevex.iorder.db.BillDish;

import java.util.List;

final class BillInfoActivity$$Lambda$8 implements DialogInterface.OnClickListener {
    private final BillInfoActivity activity;
    private final List             list;
    /**
     * Only references are stored, so changes made to the List or BillDish before the click are
     * visible to the handler.
     */
    private final BillDish         billDish;

    private BillInfoActivity$$Lambda$8(BillInfoActivity billInfoActivity, List list, BillDish billDish) {
        this.activity = billInfoActivity;
        this.list = list;
        this.billDish = billDish;
    }

    public static DialogInterface.OnClickListener lambdaFactory$(BillInfoActivity billInfoActivity, List list, BillDish billDish) {
        return new BillInfoActivity$$Lambda$8(billInfoActivity, list, billDish);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        BillInfoActivity._lambda$onItemClick$9(this.activity, this.list, this.billDish, dialog, which);
    }
}
