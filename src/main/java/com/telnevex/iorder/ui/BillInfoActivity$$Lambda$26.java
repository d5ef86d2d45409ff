/*
 * Forwards a dialog button click to BillInfoActivity._lambda$onPresentDishClicked$27 with five
 * values captured at creation: the activity, an EditText, an AtomicInteger, a list and a bill
 * dish.
 */
package com.telnevex.iorder.ui;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.widget.EditText;

import com.telnevex.iorder.db.BillDish;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

final class BillInfoActivity$$Lambda$26 implements OnClickListener {
    private final BillInfoActivity arg$1;
    private final EditText arg$2;
    /**
     * The AtomicInteger and list are held by reference, so changes made to them by other code
     * between creation and the click are visible to the handler.
     */
    private final AtomicInteger arg$3;
    private final List arg$4;
    private final BillDish arg$5;

    private BillInfoActivity$$Lambda$26(BillInfoActivity billInfoActivity, EditText editText, AtomicInteger atomicInteger, List list, BillDish billDish) {
        this.arg$1 = billInfoActivity;
        this.arg$2 = editText;
        this.arg$3 = atomicInteger;
        this.arg$4 = list;
        this.arg$5 = billDish;
    }

    public static OnClickListener lambdaFactory$(BillInfoActivity billInfoActivity, EditText editText, AtomicInteger atomicInteger, List list, BillDish billDish) {
        return new BillInfoActivity$$Lambda$26(billInfoActivity, editText, atomicInteger, list, billDish);
    }

    /**
     * The five captured values are passed in field order, followed by the dialog and the pressed
     * button index, matching the static handler's parameters.
     */
    public void onClick(DialogInterface dialogInterface, int which) {
        BillInfoActivity._lambda$onPresentDishClicked$27(this.arg$1, this.arg$2, this.arg$3, this.arg$4, this.arg$5, dialogInterface, which);
    }
}
