/*
 * Forwards a dialog button click to BillInfoActivity._lambda$onCancelDiscountItemClicked$25 with
 * only the captured activity, followed by the dialog and button index.
 */
package com.telnevex.iorder.ui;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

final class BillInfoActivity$$Lambda$24 implements OnClickListener {
    private final BillInfoActivity arg$1;

    private BillInfoActivity$$Lambda$24(BillInfoActivity billInfoActivity) {
        this.arg$1 = billInfoActivity;
    }

    public static OnClickListener lambdaFactory$(BillInfoActivity billInfoActivity) {
        return new BillInfoActivity$$Lambda$24(billInfoActivity);
    }

    /**
     * No dish is captured, so the handler must take whatever item it acts on from the activity
     * itself.
     */
    public void onClick(DialogInterface dialogInterface, int which) {
        BillInfoActivity._lambda$onCancelDiscountItemClicked$25(this.arg$1, dialogInterface, which);
    }
}
