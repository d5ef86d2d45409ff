/*
 * Forwards a dialog button click to BillInfoActivity._lambda$onPrintDishNoteClicked$12 together
 * with the activity, EditText and bill dish captured at creation.
 */
package com.telnevex.iorder.ui;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.widget.EditText;

import com.telnevex.iorder.db.BillDish;

final class BillInfoActivity$$Lambda$11 implements OnClickListener {
    private final BillInfoActivity arg$1;
    private final EditText arg$2;
    private final BillDish arg$3;

    private BillInfoActivity$$Lambda$11(BillInfoActivity billInfoActivity, EditText editText, BillDish billDish) {
        this.arg$1 = billInfoActivity;
        this.arg$2 = editText;
        this.arg$3 = billDish;
    }

    public static OnClickListener lambdaFactory$(BillInfoActivity billInfoActivity, EditText editText, BillDish billDish) {
        return new BillInfoActivity$$Lambda$11(billInfoActivity, editText, billDish);
    }

    /**
     * The EditText itself is passed, not its text, so the handler can read what the field holds at
     * click time rather than when the listener was made.
     */
    public void onClick(DialogInterface dialogInterface, int which) {
        BillInfoActivity._lambda$onPrintDishNoteClicked$12(this.arg$1, this.arg$2, this.arg$3, dialogInterface, which);
    }
}
