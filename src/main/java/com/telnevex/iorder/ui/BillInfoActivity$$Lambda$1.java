/*
 * Adapts a dialog button click into a call to BillInfoActivity._lambda$onSignDishClicked$0,
 * handing over the activity, session, bill dish and callback captured when the listener was built,
 * followed by the dialog and the index of the pressed button.
 */
package com.telnevex.iorder.ui;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

import com.telnevex.core.activity.ExActivity;
import com.telnevex.iorder.app.session.Session;
import com.telnevex.iorder.db.BillDish;

final class BillInfoActivity$$Lambda$1 implements OnClickListener {
    private final ExActivity arg$1;
    private final Session arg$2;
    private final BillDish arg$3;
    private final UtilCallback arg$4;

    private BillInfoActivity$$Lambda$1(ExActivity exActivity, Session session, BillDish billDish, UtilCallback utilCallback) {
        this.arg$1 = exActivity;
        this.arg$2 = session;
        this.arg$3 = billDish;
        this.arg$4 = utilCallback;
    }

    /**
     * Each call builds a new listener with its own captured values, and the private constructor
     * leaves this factory as the way to obtain one.
     */
    public static OnClickListener lambdaFactory$(ExActivity exActivity, Session session, BillDish billDish, UtilCallback utilCallback) {
        return new BillInfoActivity$$Lambda$1(exActivity, session, billDish, utilCallback);
    }

    public void onClick(DialogInterface dialogInterface, int which) {
        BillInfoActivity._lambda$onSignDishClicked$0(this.arg$1, this.arg$2, this.arg$3, this.arg$4, dialogInterface, which);
    }
}
