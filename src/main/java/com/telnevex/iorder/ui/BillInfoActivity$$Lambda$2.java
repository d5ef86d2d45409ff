/*
 * Forwards a dialog button click to BillInfoActivity._lambda$onCreate$1 with the captured
 * activity.
 */
package com.telnevex.iorder.ui;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

final class BillInfoActivity$$Lambda$2 implements OnClickListener {
    private final BillInfoActivity arg$1;

    private BillInfoActivity$$Lambda$2(BillInfoActivity billInfoActivity) {
        this.arg$1 = billInfoActivity;
    }

    public static OnClickListener lambdaFactory$(BillInfoActivity billInfoActivity) {
        return new BillInfoActivity$$Lambda$2(billInfoActivity);
    }

    /**
     * The listener holds the activity, so anything that keeps this listener, such as a dialog,
     * also keeps the activity reachable.
     */
    public void onClick(DialogInterface dialogInterface, int which) {
        BillInfoActivity._lambda$onCreate$1(this.arg$1, dialogInterface, which);
    }
}
