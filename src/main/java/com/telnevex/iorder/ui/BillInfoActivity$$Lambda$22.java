/*
 * Implements AlertUtil.OnInputListener by passing the dialog and the entered string, together with
 * the activity and bill dish captured at creation, to
 * BillInfoActivity._lambda$onDiscountDishClicked$23.
 */
package com.telnevex.iorder.ui;

import android.content.DialogInterface;

import com.telnevex.core.utils.AlertUtil;
import com.telnevex.iorder.db.BillDish;

final class BillInfoActivity$$Lambda$22 implements AlertUtil.OnInputListener {
    private final BillInfoActivity arg$1;
    private final BillDish arg$2;

    private BillInfoActivity$$Lambda$22(BillInfoActivity billInfoActivity, BillDish billDish) {
        this.arg$1 = billInfoActivity;
        this.arg$2 = billDish;
    }

    public static AlertUtil.OnInputListener lambdaFactory$(BillInfoActivity billInfoActivity, BillDish billDish) {
        return new BillInfoActivity$$Lambda$22(billInfoActivity, billDish);
    }

    /**
     * The handler's boolean is returned unchanged, so AlertUtil receives exactly what the static
     * method decides.
     */
    public boolean onInput(DialogInterface dialogInterface, String str) {
        return BillInfoActivity._lambda$onDiscountDishClicked$23(this.arg$1, this.arg$2, dialogInterface, str);
    }
}
