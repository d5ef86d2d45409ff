/*
 * Forwards a dialog button click to BillInfoActivity._lambda$onConfirmTempDishPriceClicked$14
 * together with the activity, EditText and bill dish captured at creation.
 */
package com.telnevex.iorder.ui;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.widget.EditText;

import com.telnevex.iorder.db.BillDish;

final class BillInfoActivity$$Lambda$13 implements OnClickListener {
    private final BillInfoActivity arg$1;
    private final EditText arg$2;
    private final BillDish arg$3;

    private BillInfoActivity$$Lambda$13(BillInfoActivity billInfoActivity, EditText editText, BillDish billDish) {
        this.arg$1 = billInfoActivity;
        this.arg$2 = editText;
        this.arg$3 = billDish;
    }

    public static OnClickListener lambdaFactory$(BillInfoActivity billInfoActivity, EditText editText, BillDish billDish) {
        return new BillInfoActivity$$Lambda$13(billInfoActivity, editText, billDish);
    }

    /**
     * The EditText is handed over as an object, so the handler sees whatever price text is in the
     * field at the moment the button is pressed.
     */
    public void onClick(DialogInterface dialogInterface, int which) {
        BillInfoActivity._lambda$onConfirmTempDishPriceClicked$14(this.arg$1, this.arg$2, this.arg$3, dialogInterface, which);
    }
}
